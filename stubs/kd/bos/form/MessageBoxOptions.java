// Stand-in for the host platform: the buttons of a message box. Written from this project's calls.
package kd.bos.form;

public enum MessageBoxOptions { OKCancel, YesNo }
