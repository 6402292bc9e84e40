// Stand-in for the host platform: a column of a list's filter panel. Written from this project's calls.
package kd.bos.filter;

public class FilterColumn {
    private String fieldName;

    public FilterColumn(String fieldName) { this.fieldName = fieldName; }

    public String getFieldName() { return fieldName; }
}
