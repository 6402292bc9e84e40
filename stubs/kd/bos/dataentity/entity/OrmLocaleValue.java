// Stand-in for the host platform: the multi-language text value an entity holds for a multi-language field. Written from this project's calls.
package kd.bos.dataentity.entity;

public class OrmLocaleValue extends LocaleString {
}
