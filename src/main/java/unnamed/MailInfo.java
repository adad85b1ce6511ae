/*
 * Holds the settings for a free message and a charged message (number, content, count, unit price,
 * tip), together with a charged flag, a page and index position, and a timestamp. Callers fill it
 * through setters and read it back through getters. toString prints the seven message fields as
 * labelled lines, with a blank line after the last.
 */
package unnamed;

public final class MailInfo {
    /**
     * The string fields start empty rather than null, so toString prints empty values until a
     * setter replaces them.
     */
    private String freeNumber = "";
    private String freeContent = "";
    private String chargeNumber = "";
    private String chargeContent = "";
    private String chargeTip = "";
    private int chargeCount;
    private int chargeUnitPrice;
    private boolean charged;
    /**
     * page and index start at 0 and are only changed through their setters.
     */
    private int page = 0;
    private int index = 0;
    private long timestamp;

    public final int getChargeCount() {
        return chargeCount;
    }

    public final String getChargeContent() {
        return chargeContent;
    }

    public final String getChargeNumber() {
        return chargeNumber;
    }

    public final int getChargeUnitPrice() {
        return chargeUnitPrice;
    }

    public final String getFreeContent() {
        return freeContent;
    }

    public final String getFreeNumber() {
        return freeNumber;
    }

    public final String getChargeTip() {
        return chargeTip;
    }

    public final void setFreeNumber(String freeNumber) {
        this.freeNumber = freeNumber;
    }

    public final void setFreeContent(String freeContent) {
        this.freeContent = freeContent;
    }

    public final void setChargeUnitPrice(int chargeUnitPrice) {
        this.chargeUnitPrice = chargeUnitPrice;
    }

    public final void setChargeNumber(String chargeNumber) {
        this.chargeNumber = chargeNumber;
    }

    public final void setChargeContent(String chargeContent) {
        this.chargeContent = chargeContent;
    }

    public final void setChargeCount(int chargeCount) {
        this.chargeCount = chargeCount;
    }

    public final void setChargeTip(String chargeTip) {
        this.chargeTip = chargeTip;
    }

    public final boolean isCharged() {
        return charged;
    }

    public final void setCharged(boolean flag) {
        charged = flag;
    }
    
    public final int getPage() {
        return page;
    }

    public final void setPage(int page) {
        this.page = page;
    }

    public final int getIndex() {
        return index;
    }

    public final void setIndex(int index) {
        this.index = index;
    }
    
    public final long getTimestamp() {
        return timestamp;
    }

    public final void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * The charged flag, page, index and timestamp are left out of this text.
     */
    public final String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(new StringBuffer("免费号码:").append(freeNumber).append("\n").toString());
        buffer.append(new StringBuffer("免费内容:").append(freeContent).append("\n").toString());
        buffer.append(new StringBuffer("收费号码:").append(chargeNumber).append("\n").toString());
        buffer.append(new StringBuffer("收费内容:").append(chargeContent).append("\n").toString());
        buffer.append(new StringBuffer("收费条数:").append(chargeCount).append("\n").toString());
        buffer.append(new StringBuffer("收费单价:").append(chargeUnitPrice).append("\n").toString());
        buffer.append(new StringBuffer("收费提示语:").append(chargeTip).append("\n\n").toString());
        return buffer.toString();
    }
}
