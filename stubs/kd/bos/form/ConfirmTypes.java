// Stand-in for the host platform: the kind of a confirm box. Written from this project's calls.
package kd.bos.form;

public enum ConfirmTypes { Default }
