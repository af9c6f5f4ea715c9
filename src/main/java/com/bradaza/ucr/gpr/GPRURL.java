/*
 * An immutable report URL built through its Builder; asString joins the domain and report name.
 */
package com.bradaza.ucr.gpr;

/**
 * A report URL: the domain, then "/" and the report name. A domain without a scheme gets https://.
 */
public class GPRURL {

    private final String domain;
    private final String reportName;

    private GPRURL(String domain, String reportName) {
        this.domain = domain;
        this.reportName = reportName;
    }

    public String asString() {
        String base = domain.contains("://") ? domain : "https://" + domain;
        return base + "/" + reportName;
    }

    public static class Builder {
        private String domain;
        private String reportName;

        public Builder setDomain(String domain) {
            this.domain = domain;
            return this;
        }

        public Builder setReportName(String reportName) {
            this.reportName = reportName;
            return this;
        }

        public GPRURL build() {
            // build copies both fields as they stand; it does no checks.
            return new GPRURL(domain, reportName);
        }
    }
}
