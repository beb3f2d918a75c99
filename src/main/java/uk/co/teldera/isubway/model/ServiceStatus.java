package uk.co.teldera.isubway.model;

/**
 * One service of an arrivals board: its code (several codes of one group joined by commas), the
 * group code and the status type from the station status.
 */
public class ServiceStatus {

    private String code;
    private String groupCode;
    private String statusType;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getGroupCode() {
        return groupCode;
    }

    public void setGroupCode(String groupCode) {
        this.groupCode = groupCode;
    }

    public void setStatusType(String statusType) {
        this.statusType = statusType;
    }

    public String getRoute() {
        return groupCode;
    }

    public String getLineCodes() {
        return code;
    }

    public String getStatus() {
        return statusType;
    }
}
