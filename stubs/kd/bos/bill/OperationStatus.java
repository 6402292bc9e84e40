// Stand-in for the host platform: the status a bill form is opened in. Written from this project's calls.
package kd.bos.bill;

public enum OperationStatus { ADDNEW, EDIT, VIEW }
