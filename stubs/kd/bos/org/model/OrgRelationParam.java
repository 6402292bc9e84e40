// Stand-in for the host platform: the question put to the org-relation lookup. Written from this project's calls.
package kd.bos.org.model;

public class OrgRelationParam {
    private long orgId;
    private String fromViewType;
    private String toViewType;
    private String directViewType;

    public long getOrgId() { return orgId; }
    public void setOrgId(long orgId) { this.orgId = orgId; }
    public String getFromViewType() { return fromViewType; }
    public void setFromViewType(String fromViewType) { this.fromViewType = fromViewType; }
    public String getToViewType() { return toViewType; }
    public void setToViewType(String toViewType) { this.toViewType = toViewType; }
    /** "fromorg": find the orgs the org comes from; "toorg": the orgs it goes to. */
    public String getDirectViewType() { return directViewType; }
    public void setDirectViewType(String directViewType) { this.directViewType = directViewType; }
}
