// Stand-in for the host platform: which app parameters to read (app, org). Written from this project's calls.
package kd.bos.entity.param;

public class AppParam {
    private String appId;
    private Long orgId;

    public AppParam(String appId, Long orgId, Long viewType) {
        this.appId = appId;
        this.orgId = orgId;
    }

    public String getAppId() { return appId; }
    public Long getOrgId() { return orgId; }
}
