package com.sytatec.android.sierrasecureenforce.types;

import com.sytatec.android.sierrasecureenforce.utils.Utils;

/**
 * Holds the layout settings and texts of the mobile invoice.
 */
public class InvoiceConfigurationItem extends GeneralItem {

    /**
     * Unlike getName, these getters apply no defaults: strings, sizes and styles read as null
     * until set. Only setPrefix changes its input.
     */
    private String Prefix;
    private String Title;
    private String Message;
    private String Disclaimer;
    private String URL;
    private String PhoneNumber;
    private String Email;
    private String MailSection;
    /**
     * Setters take enum values as given, null included. Bad text becomes NORMAL only in the enums'
     * fromString helpers.
     */
    private InvoiceFontSize TitleFontSize;
    private InvoiceStyle TitleStyle;
    private InvoiceFontSize MessageFontSize;
    private InvoiceStyle MessageStyle;
    private InvoiceFontSize DisclaimerFontSize;
    private InvoiceStyle DisclaimerStyle;
    private String Extra;
    private String Highlight;
    /**
     * This field has the same name as its type. Inside this class, a bare InvoiceNumberSize in an
     * expression means this field, so qualify the enum by package to reach its members.
     */
    private InvoiceNumberSize InvoiceNumberSize;
    private InvoiceFontSize TaxSectionFontSize;
    private InvoiceStyle TaxSectionStyle;
    private InvoiceFontSize LicenseNumberFontSize;
    private InvoiceStyle LicenseNumberStyle;
    private InvoiceStyle InvoiceNumberStyle;
    private String AdditionalInformation;

    /**
     * Gets the InvoiceNumberStyle.</br>
     *
     * @return InvoiceNumberStyle
     */
    public InvoiceStyle getInvoiceNumberStyle() {
        return InvoiceNumberStyle;
    }

    /**
     * Sets the InvoiceNumberStyle.</br>
     *
     * @param InvoiceNumberStyle
     */
    public void setInvoiceNumberStyle(InvoiceStyle InvoiceNumberStyle) {
        this.InvoiceNumberStyle = InvoiceNumberStyle;
    }

    /**
     * Gets the LicenseNumberFontSize.</br>
     *
     * @return LicenseNumberFontSize
     */
    public InvoiceFontSize getLicenseNumberFontSize() {
        return LicenseNumberFontSize;
    }

    /**
     * Sets the LicenseNumberFontSize.</br>
     *
     * @param LicenseNumberFontSize
     */
    public void setLicenseNumberFontSize(InvoiceFontSize LicenseNumberFontSize) {
        this.LicenseNumberFontSize = LicenseNumberFontSize;
    }

    /**
     * Gets the LicenseNumberStyle.</br>
     *
     * @return LicenseNumberStyle
     */
    public InvoiceStyle getLicenseNumberStyle() {
        return LicenseNumberStyle;
    }

    /**
     * Sets the LicenseNumberStyle.</br>
     *
     * @param LicenseNumberStyle
     */
    public void setLicenseNumberStyle(InvoiceStyle LicenseNumberStyle) {
        this.LicenseNumberStyle = LicenseNumberStyle;
    }

    /**
     * Gets the AdditionalInformation.</br>
     *
     * @return AdditionalInformation
     */
    public String getAdditionalInformation() {
        return AdditionalInformation;
    }

    /**
     * Sets the AdditionalInformation.</br>
     *
     * @param AdditionalInformation
     */
    public void setAdditionalInformation(String AdditionalInformation) {
        this.AdditionalInformation = AdditionalInformation;
    }

    /**
     * Gets the TaxSectionFontSize.</br>
     *
     * @return TaxSectionFontSize
     */
    public InvoiceFontSize getTaxSectionFontSize() {
        return TaxSectionFontSize;
    }

    /**
     * Sets the TaxSectionFontSize.</br>
     *
     * @param TaxSectionFontSize
     */
    public void setTaxSectionFontSize(InvoiceFontSize TaxSectionFontSize) {
        this.TaxSectionFontSize = TaxSectionFontSize;
    }

    /**
     * Gets the TaxSectionStyle.</br>
     *
     * @return TaxSectionStyle
     */
    public InvoiceStyle getTaxSectionStyle() {
        return TaxSectionStyle;
    }

    /**
     * Sets the TaxSectionStyle.</br>
     *
     * @param TaxSectionStyle
     */
    public void setTaxSectionStyle(InvoiceStyle TaxSectionStyle) {
        this.TaxSectionStyle = TaxSectionStyle;
    }

    /**
     * Gets the Prefix.</br>
     *
     * @return prefix
     */
    public String getPrefix() {
        return Prefix;
    }


    /**
     * Sets the Prefix.</br>
     *
     * @param p
     */
    public void setPrefix(String p) {
        // A value that Utils.isEmpty reports as empty is stored as the empty string; any other
        // value is stored unchanged. A prefix that was never set still reads as null.
        Prefix = Utils.isEmpty(p) ? "" : p;
    }

    /**
     * Gets the URL.</br>
     *
     * @return Url
     */
    public String getURL() {
        return URL;
    }


    /**
     * Sets the URL.</br>
     *
     * @param URL
     */
    public void setURL(String URL) {
        this.URL = URL;
    }

    /**
     * Gets the PhoneNumber.</br>
     *
     * @return PhoneNumber
     */
    public String getPhoneNumber() {
        return PhoneNumber;
    }


    /**
     * Sets the PhoneNumber.</br>
     *
     * @param PhoneNumber
     */
    public void setPhoneNumber(String PhoneNumber) {
        this.PhoneNumber = PhoneNumber;
    }


    /**
     * Gets the Email.</br>
     *
     * @return Email
     */
    public String getEmail() {
        return Email;
    }


    /**
     * Sets the Email.</br>
     *
     * @param Email
     */
    public void setEmail(String Email) {
        this.Email = Email;
    }


    /**
     * Gets the MailSection.</br>
     *
     * @return MailSection
     */
    public String getMailSection() {
        return MailSection;
    }


    /**
     * Sets the MailSection.</br>
     *
     * @param MailSection
     */
    public void setMailSection(String MailSection) {
        this.MailSection = MailSection;
    }


    /**
     * Gets the Disclaimer.</br>
     *
     * @return Disclaimer
     */
    public String getDisclaimer() {
        return Disclaimer;
    }


    /**
     * Sets the Disclaimer.</br>
     *
     * @param Disclaimer
     */
    public void setDisclaimer(String Disclaimer) {
        this.Disclaimer = Disclaimer;
    }


    /**
     * Gets the InvoiceNumberSize.</br>
     *
     * @return InvoiceNumberSize
     */
    public InvoiceNumberSize getInvoiceNumberSize() {
        return InvoiceNumberSize;
    }


    /**
     * Sets the InvoiceNumberSize.</br>
     *
     * @param InvoiceNumberSize
     */
    public void setInvoiceNumberSize(InvoiceNumberSize InvoiceNumberSize) {
        this.InvoiceNumberSize = InvoiceNumberSize;
    }


    /**
     * Gets the Extra.</br>
     *
     * @return Extra
     */
    public String getExtra() {
        return Extra;
    }


    /**
     * Sets the Extra.</br>
     *
     * @param Extra
     */
    public void setExtra(String Extra) {
        this.Extra = Extra;
    }


    /**
     * Gets the Highlight.</br>
     *
     * @return Highlight
     */
    public String getHighlight() {
        return Highlight;
    }


    /**
     * Sets the Highlight.</br>
     *
     * @param Highlight
     */
    public void setHighlight(String Highlight) {
        this.Highlight = Highlight;
    }


    /**
     * Gets the Title.</br>
     *
     * @return Title
     */
    public String getTitle() {
        return Title;
    }


    /**
     * Sets the Title.</br>
     *
     * @param Title
     */
    public void setTitle(String Title) {
        this.Title = Title;
    }


    /**
     * Gets the Message.</br>
     *
     * @return Message
     */
    public String getMessage() {
        return Message;
    }


    /**
     * Sets the Message.</br>
     *
     * @param Message
     */
    public void setMessage(String Message) {
        this.Message = Message;
    }


    /**
     * Gets the TitleFontSize.</br>
     *
     * @return TitleFontSize
     */
    public InvoiceFontSize getTitleFontSize() {
        return TitleFontSize;
    }


    /**
     * Sets the TitleFontSize.</br>
     *
     * @param TitleFontSize
     */
    public void setTitleFontSize(InvoiceFontSize TitleFontSize) {
        this.TitleFontSize = TitleFontSize;
    }


    /**
     * Gets the TitleStyle.</br>
     *
     * @return TitleStyle
     */
    public InvoiceStyle getTitleStyle() {
        return TitleStyle;
    }


    /**
     * Sets the TitleStyle.</br>
     *
     * @param TitleStyle
     */
    public void setTitleStyle(InvoiceStyle TitleStyle) {
        this.TitleStyle = TitleStyle;
    }


    /**
     * Gets the DisclaimerFontSize.</br>
     *
     * @return DisclaimerFontSize
     */
    public InvoiceFontSize getDisclaimerFontSize() {
        return DisclaimerFontSize;
    }


    /**
     * Sets the DisclaimerFontSize.</br>
     *
     * @param DisclaimerFontSize
     */
    public void setDisclaimerFontSize(InvoiceFontSize DisclaimerFontSize) {
        this.DisclaimerFontSize = DisclaimerFontSize;
    }


    /**
     * Gets the DisclaimerStyle.</br>
     *
     * @return DisclaimerStyle
     */
    public InvoiceStyle getDisclaimerStyle() {
        return DisclaimerStyle;
    }


    /**
     * Sets the DisclaimerStyle.</br>
     *
     * @param DisclaimerStyle
     */
    public void setDisclaimerStyle(InvoiceStyle DisclaimerStyle) {
        this.DisclaimerStyle = DisclaimerStyle;
    }


    /**
     * Gets the MessageFontSize.</br>
     *
     * @return MessageFontSize
     */
    public InvoiceFontSize getMessageFontSize() {
        return MessageFontSize;
    }


    /**
     * Sets the MessageFontSize.</br>
     *
     * @param MessageFontSize
     */
    public void setMessageFontSize(InvoiceFontSize MessageFontSize) {
        this.MessageFontSize = MessageFontSize;
    }


    /**
     * Gets the MessageStyle.</br>
     *
     * @return MessageStyle
     */
    public InvoiceStyle getMessageStyle() {
        return MessageStyle;
    }


    /**
     * Sets the MessageStyle.</br>
     *
     * @param MessageStyle
     */
    public void setMessageStyle(InvoiceStyle MessageStyle) {
        this.MessageStyle = MessageStyle;
    }

}
