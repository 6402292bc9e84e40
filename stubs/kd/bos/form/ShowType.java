// Stand-in for the host platform: how a shown form is placed. Written from this project's calls.
package kd.bos.form;

public enum ShowType { Modal, MainNewTabPage, NewTabPage, Floating }
