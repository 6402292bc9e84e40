// Stand-in for the host platform: the role of a balance-table column. Written from this project's calls.
package kd.bos.entity.balance;

public enum BizDataType {
    DIM, MAIN
}
