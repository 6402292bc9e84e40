// Stand-in for the host platform: how serious an operation message is (Error stops the bill). Written from this project's calls.
package kd.bos.entity.validate;

public enum ErrorLevel {
    Info, Warning, Error;

    public boolean blocks() { return this == Error; }
}
