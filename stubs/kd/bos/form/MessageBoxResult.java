// Stand-in for the host platform: the button a user pressed in a message box. Written from this project's calls.
package kd.bos.form;

public enum MessageBoxResult { None, OK, Cancel, Yes, No }
