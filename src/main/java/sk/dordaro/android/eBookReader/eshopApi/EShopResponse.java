/*
 * Holds the fault fields that the service handlers copy from an answer, and reports a fault
 * through isFault(). Each service response subclass adds its own fields on top of these four. Two
 * of the fields, faultcode and faultCode, differ only by case and are set by different element
 * names.
 */
package sk.dordaro.android.eBookReader.eshopApi;

import unnamed.TextHelper;

public class EShopResponse {

    public String faultCode = null;
    public String faultMessage = null;
    public String faultString = null;
    public String faultcode = null;

    public String getFaultCode() {
        return faultCode;
    }

    public String getFaultMessage() {
        return faultMessage;
    }

    public String getFaultString() {
        return faultString;
    }

    public String getFaultcode() {
        return faultcode;
    }

    /**
     * Any non-null field counts as a fault, for example a response with only faultString set; a
     * fresh instance returns false.
     */
    public boolean isFault() {
        return (faultCode != null) || (faultMessage != null) || (faultString != null)
               || (faultcode != null);
    }

    public void setFaultCode(final String faultCode) {
        this.faultCode = faultCode;
    }

    public void setFaultMessage(final String faultMessage) {
        this.faultMessage = faultMessage;
    }

    public void setFaultString(final String faultString) {
        this.faultString = faultString;
    }

    public void setFaultcode(final String faultcode) {
        this.faultcode = faultcode;
    }

    @Override
    public String toString() {
        // Subclasses append this text after their own fields, which is why it begins with a comma.
        return TextHelper.startBuilder(",faultCode=").append(faultCode).append(",faultString=")
            .append(faultString).append(",faultMessage=").append(faultMessage)
            .toString();
    }
}
