// Stand-in for the host platform: the link set handed to write-back plug-ins (they read nothing from it). Written from this project's calls.
package kd.bos.entity;

public class LinkSetItemElement {
}
