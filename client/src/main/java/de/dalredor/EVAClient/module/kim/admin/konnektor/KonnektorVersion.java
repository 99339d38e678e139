/*
 * Holds version and build details of a connector, as Genson binds them from JSON. Each property's
 * key comes from the constant of the same meaning rather than from the Java field name. The
 * fmVersions property nests an FmVersions object, so one JSON document fills both classes in a
 * single pass. The getters and setters only store and return values. toString is the only logic:
 * it turns the whole record into readable multi-line text.
 */
package de.dalredor.EVAClient.module.kim.admin.konnektor;

import com.owlike.genson.annotation.JsonProperty;

public class KonnektorVersion {

    /**
     * Each constant is used on both a getter and its setter, so changing a string moves both
     * reading and writing to the new key. All but SMCK_SUPPORT_HINT also serve as labels in
     * toString.
     */
    public static final String INFORMATION_DATE = "informationDate";
    public static final String PRODUCT_TYPE = "productType";
    public static final String PRODUCT_TYPE_VERSION = "productTypeVersion";
    public static final String PRODUCT_VENDOR_ID = "productVendorId";
    public static final String PRODUCT_VENDOR_NAME = "productVendorName";
    public static final String PRODUCT_CODE = "productCode";
    public static final String PRODUCT_NAME = "productName";
    public static final String HW_VERSION = "hwVersion";
    public static final String FW_VERSION = "fwVersion";
    public static final String SERIAL_NUMBER = "serialNumber";
    public static final String VERSION = "version";
    public static final String BUILD_TIME = "buildTime";
    public static final String GIT_BRANCH = "gitBranch";
    public static final String GIT_HASH = "gitHash";
    public static final String LAST_COMMIT_TIME = "lastCommitTime";
    public static final String LAST_COMMIT_MESSAGE = "lastCommitMessage";
    public static final String SMCK_SUPPORT_HINT = "smcKSupportHint";
    public static final String FM_VERSIONS = "fmVersions";

    /**
     * Stored as a primitive long, so a record whose JSON has no informationDate keeps 0. toString
     * prints this raw number without any date formatting.
     */
    private long informationDate;
    private String productType;
    private String productTypeVersion;
    private String productVendorId;
    private String productVendorName;
    private String productCode;
    private String productName;
    /**
     * Hardware and firmware versions are free-form strings; nothing here compares or parses them.
     */
    private String hwVersion;
    private String fwVersion;
    private String serialNumber;
    private String version;
    /**
     * Build and commit times are kept as the strings received, unlike informationDate. No parsing
     * or time-zone handling happens here.
     */
    private String buildTime;
    private String gitBranch;
    private String gitHash;
    private String lastCommitTime;
    private String lastCommitMessage;
    private String smcKSupportHint;

    /**
     * A nested object rather than a string. It stays null when the JSON has no fmVersions member,
     * so callers of getFmVersions must allow for null.
     */
    private FmVersions fmVersions;

    @JsonProperty(INFORMATION_DATE)
    public long getInformationDate() {
        return informationDate;
    }

    @JsonProperty(INFORMATION_DATE)
    public void setInformationDate(long informationDate) {
        this.informationDate = informationDate;
    }

    @JsonProperty(PRODUCT_TYPE)
    public String getProductType() {
        return productType;
    }

    @JsonProperty(PRODUCT_TYPE)
    public void setProductType(String productType) {
        this.productType = productType;
    }

    @JsonProperty(PRODUCT_TYPE_VERSION)
    public String getProductTypeVersion() {
        return productTypeVersion;
    }

    @JsonProperty(PRODUCT_TYPE_VERSION)
    public void setProductTypeVersion(String productTypeVersion) {
        this.productTypeVersion = productTypeVersion;
    }

    @JsonProperty(PRODUCT_VENDOR_ID)
    public String getProductVendorId() {
        return productVendorId;
    }

    @JsonProperty(PRODUCT_VENDOR_ID)
    public void setProductVendorId(String productVendorId) {
        this.productVendorId = productVendorId;
    }

    @JsonProperty(PRODUCT_VENDOR_NAME)
    public String getProductVendorName() {
        return productVendorName;
    }

    @JsonProperty(PRODUCT_VENDOR_NAME)
    public void setProductVendorName(String productVendorName) {
        this.productVendorName = productVendorName;
    }

    @JsonProperty(PRODUCT_CODE)
    public String getProductCode() {
        return productCode;
    }

    @JsonProperty(PRODUCT_CODE)
    public void setProductCode(String productCode) {
        this.productCode = productCode;
    }

    @JsonProperty(PRODUCT_NAME)
    public String getProductName() {
        return productName;
    }

    @JsonProperty(PRODUCT_NAME)
    public void setProductName(String productName) {
        this.productName = productName;
    }

    @JsonProperty(HW_VERSION)
    public String getHwVersion() {
        return hwVersion;
    }

    @JsonProperty(HW_VERSION)
    public void setHwVersion(String hwVersion) {
        this.hwVersion = hwVersion;
    }

    @JsonProperty(FW_VERSION)
    public String getFwVersion() {
        return fwVersion;
    }

    @JsonProperty(FW_VERSION)
    public void setFwVersion(String fwVersion) {
        this.fwVersion = fwVersion;
    }

    @JsonProperty(SERIAL_NUMBER)
    public String getSerialNumber() {
        return serialNumber;
    }

    @JsonProperty(SERIAL_NUMBER)
    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    @JsonProperty(VERSION)
    public String getVersion() {
        return version;
    }

    @JsonProperty(VERSION)
    public void setVersion(String version) {
        this.version = version;
    }

    @JsonProperty(BUILD_TIME)
    public String getBuildTime() {
        return buildTime;
    }

    @JsonProperty(BUILD_TIME)
    public void setBuildTime(String buildTime) {
        this.buildTime = buildTime;
    }

    @JsonProperty(GIT_BRANCH)
    public String getGitBranch() {
        return gitBranch;
    }

    @JsonProperty(GIT_BRANCH)
    public void setGitBranch(String gitBranch) {
        this.gitBranch = gitBranch;
    }

    @JsonProperty(GIT_HASH)
    public String getGitHash() {
        return gitHash;
    }

    @JsonProperty(GIT_HASH)
    public void setGitHash(String gitHash) {
        this.gitHash = gitHash;
    }

    @JsonProperty(LAST_COMMIT_TIME)
    public String getLastCommitTime() {
        return lastCommitTime;
    }

    @JsonProperty(LAST_COMMIT_TIME)
    public void setLastCommitTime(String lastCommitTime) {
        this.lastCommitTime = lastCommitTime;
    }

    @JsonProperty(LAST_COMMIT_MESSAGE)
    public String getLastCommitMessage() {
        return lastCommitMessage;
    }

    @JsonProperty(LAST_COMMIT_MESSAGE)
    public void setLastCommitMessage(String lastCommitMessage) {
        this.lastCommitMessage = lastCommitMessage;
    }

    @JsonProperty(SMCK_SUPPORT_HINT)
    public String getSmcKSupportHint() {
        return smcKSupportHint;
    }

    @JsonProperty(SMCK_SUPPORT_HINT)
    public void setSmcKSupportHint(String smcKSupportHint) {
        this.smcKSupportHint = smcKSupportHint;
    }

    /**
     * Returns the stored FmVersions instance itself, so changes made through it show up in this
     * record.
     */
    @JsonProperty(FM_VERSIONS)
    public FmVersions getFmVersions() {
        return fmVersions;
    }

    @JsonProperty(FM_VERSIONS)
    public void setFmVersions(FmVersions fmVersions) {
        this.fmVersions = fmVersions;
    }

    /**
     * Builds one line per property in the form key, colon, space, value, joined by newlines with
     * no trailing newline; a null string prints as the word null. For example, productName "X" and
     * hwVersion null give the lines "productName: X" and "hwVersion: null".
     */
    @Override
    public String toString() {
        // The smcKSupportHint line uses the literal label smcKSupportHints, with a trailing s,
        // instead of the SMCK_SUPPORT_HINT constant, so the printed label differs from the JSON
        // key. The last line concatenates fmVersions. FmVersions overrides no toString, so that
        // line shows Object's default class-name-and-hash form, or null when unset.
        return INFORMATION_DATE + ": " + informationDate + "\n" +
                PRODUCT_TYPE + ": " + productType + "\n" +
                PRODUCT_TYPE_VERSION + ": " + productTypeVersion + "\n" +
                PRODUCT_VENDOR_ID + ": " + productVendorId + "\n" +
                PRODUCT_VENDOR_NAME + ": " + productVendorName + "\n" +
                PRODUCT_CODE + ": " + productCode + "\n" +
                PRODUCT_NAME + ": " + productName + "\n" +
                HW_VERSION + ": " + hwVersion + "\n" +
                FW_VERSION + ": " + fwVersion + "\n" +
                SERIAL_NUMBER + ": " + serialNumber + "\n" +
                VERSION + ": " + version + "\n" +
                BUILD_TIME + ": " + buildTime + "\n" +
                GIT_BRANCH + ": " + gitBranch + "\n" +
                GIT_HASH + ": " + gitHash + "\n" +
                LAST_COMMIT_TIME + ": " + lastCommitTime + "\n" +
                LAST_COMMIT_MESSAGE + ": " + lastCommitMessage + "\n" +
                "smcKSupportHints: " + smcKSupportHint + "\n" +
                FM_VERSIONS + ": " + fmVersions;
    }
}
