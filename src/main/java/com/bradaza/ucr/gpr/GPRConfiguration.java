/*
 * Holds a report configuration that Gson parses from JSON: a config version, a report name, a
 * country, a pinning certificate list and nested primary, backup and failed domain lists. The
 * domain getters never return null; they return the stored list when it is present and a fresh
 * empty list otherwise, so callers can iterate without checks. The failed list is the only domain
 * list written after parsing. The whole object is serialized back with Gson for caching, using the
 * JSON keys given by the annotations.
 */
package com.bradaza.ucr.gpr;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class GPRConfiguration {

    @SerializedName("config_version")
    private String configVersion;
    @SerializedName("report_name")
    private String reportName;
    @SerializedName("country")
    private String country;
    private Domains domains;
    @SerializedName("certs")
    public List<String> pinningCerts;

    public GPRConfiguration() {
    }

    /**
     * Returns the stored list itself, so a caller's changes reach this object; the empty fallback
     * is a new list on each call and is not kept.
     */
    public List<String> getDomainsPrimary() {
        if (domains != null && domains.primary != null) {
            return domains.primary;
        } else {
            return new ArrayList<String>();
        }
    }

    public List<String> getDomainsBackup() {
        if (domains != null && domains.backup != null) {
            return domains.backup;
        } else {
            return new ArrayList<String>();
        }
    }

    public List<String> getDomainsFailed() {
        if (domains != null && domains.failed != null) {
            return domains.failed;
        } else {
            return new ArrayList<String>();
        }
    }

    /**
     * Does nothing when the domains object is absent, so a configuration parsed without a domains
     * section cannot record failures.
     */
    public void setDomainsFailed(List<String> failed) {
        if (domains != null) {
            domains.failed = failed;
        }
    }

    public String getConfigVersion() {
        return configVersion;
    }

    public void setConfigVersion(String configVersion) {
        this.configVersion = configVersion;
    }

    public String getReportName() {
        return reportName;
    }

    public void setReportName(String reportName) {
        this.reportName = reportName;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public Domains getDomains() {
        return domains;
    }

    public void setDomains(Domains domains) {
        this.domains = domains;
    }

    /**
     * Malformed JSON makes Gson throw, and each caller catches that and reports it as a
     * configuration error.
     */
    public static GPRConfiguration fromJson(String json) {
        if (json == null) {
            return null;
        }
        return new Gson().fromJson(json, GPRConfiguration.class);
    }

    public List<String> getPinningCerts() {
        return pinningCerts;
    }

    @Override
    public String toString() {

        return "GPRConfiguration{" +
                "configVersion='" + configVersion + '\'' +
                ", reportName='" + reportName + '\'' +
                ", country='" + country + '\'' +
                ", domains=" + domains +
                '}';
    }

    /**
     * Filled only by Gson from the domains JSON object; a list stays null when its key is missing,
     * which the outer getters cover.
     */
    public class Domains {
        private List<String> primary;
        private List<String> backup;
        private List<String> failed;

        @Override
        public String toString() {
            return "Domains{" +
                    "primary=" + primary +
                    ", backup=" + backup +
                    ", failed=" + failed +
                    '}';
        }
    }

}
