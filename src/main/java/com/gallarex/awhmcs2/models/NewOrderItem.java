/*
 * Holds the details of an order being put together for a client: product, domain and its
 * registration options, billing cycle, payment method, price override, promo code and three
 * notification flags. Callers fill it through setters, then ask the check methods whether it can
 * be posted. hasSufficientInfoToPost needs a billing cycle and a payment method. The domain checks
 * look at the domain type and at the host name that getDomainHostName parses from the domain. The
 * whole object can be passed between Android components as a Parcelable, with the parcel
 * constructor reading fields in the same order writeToParcel writes them.
 */
package com.gallarex.awhmcs2.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.net.URI;
import java.net.URISyntaxException;

public class NewOrderItem implements Parcelable {
    // PUBLIC:
    public NewOrderItem() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, so adding, removing or
     * reordering a field on one side without the other shifts every later value. The three flags
     * arrive as ints, and only a stored 1 reads back as true.
     */
    public NewOrderItem(Parcel in) {
        _clientId = in.readString();
        _product_id = in.readString();
        _product_name = in.readString();
        _domain = in.readString();
        _billing_cycle = in.readString();
        _billing_cycleDisplay = in.readString();
        _domain_type = in.readString();
        _domain_typeDisplay = in.readString();
        _regperiod = in.readString();
        _eppcode = in.readString();
        _nameserver1 = in.readString();
        _paymentmethod = in.readString();
        _paymentmethodDisplay = in.readString();
        _priceOverride = in.readString();
        _promo_code = in.readString();
        _noemail = in.readInt() == 1;
        _noinvoice = in.readInt() == 1;
        _noinvoiceemail = in.readInt() == 1;
    }

    public void setClientId(String clientId_) {
        _clientId = clientId_;
    }

    public String getClientId() {
        return _clientId;
    }

    public String getProductId() {
        return _product_id;
    }

    public void setProductId(String id_) {
        _product_id = id_;
    }

    public String getProductName() {
        return _product_name;
    }

    public void setProductName(String name_) {
        _product_name = name_;
    }

    public String getDomain() {
        return _domain;
    }

    public void setDomain(String domain_) {
        _domain = domain_;
    }

    /**
     * True only when a domain type is set, non-empty and not the literal "none". For example,
     * null, "" and "none" all give false, while any other non-empty text gives true.
     */
    public boolean isDomainTypeOK() {
        return _domain_type != null
                && _domain_type.length() != 0
                && _domain_type.compareTo("none") != 0;
    }

    /**
     * A null or empty domain counts as sufficient. The method fails only when a domain is present
     * but the type is null or empty. It does not reject "none"; that check is isDomainTypeOK.
     */
    public boolean hasSufficientDomainInfo() {
        boolean result = true;

        if (_domain != null && _domain.length() > 0) {
            if (_domain_type == null || _domain_type.length() == 0) {
                result = false;
            }
        }

        return result;
    }

    /**
     * Each check is evaluated on its own, so a null or empty billing cycle or payment method, or
     * both, gives false. The display texts are not checked.
     */
    public boolean hasSufficientInfoToPost() {
        boolean result = true;

        if (_billing_cycle == null
                || _billing_cycle.length() == 0
                ) {
            result = false;
        }
        if (_paymentmethod == null
                || _paymentmethod.length() == 0
                ) {
            result = false;
        }

        return result;
    }

    /**
     * With no domain the name counts as valid. Otherwise it is valid only if getDomainHostName can
     * extract a non-empty host from it.
     */
    public boolean isDomainNameValid() {
        boolean result = true;

        if (_domain != null && _domain.length() > 0) {
            if (getDomainHostName().length() == 0) {
                result = false;
            }
        }

        return result;
    }

    public String getDomainHostName() {
        String result = "";

        if (_domain != null && _domain.length() > 0) {
            String tmpDomain = _domain;
            if (!tmpDomain.startsWith("http")) {
                tmpDomain = String.format("http://%s", _domain);
            }
            URI uri = null;
            try {
                uri = new URI(tmpDomain);
                result = uri.getHost() != null ? uri.getHost() : "";
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }

        }

        return result;
    }

    public String getBillingCycle() {
        return _billing_cycle;
    }

    public void setBillingCycle(String value_) {
        _billing_cycle = value_;
    }

    public String getBillingCycleDisplay() {
        return _billing_cycleDisplay;
    }

    public void setBillingCycleDisplay(String value_) {
        _billing_cycleDisplay = value_;
    }

    public String getDomainType() {
        return _domain_type;
    }

    public void setDomainType(String dType_) {
        _domain_type = dType_;
    }

    public String getDomainTypeDisplay() {
        return _domain_typeDisplay;
    }

    public void setDomainTypeDisplay(String dType_) {
        _domain_typeDisplay = dType_;
    }

    public String getRegPeriod() {
        return _regperiod;
    }

    public boolean hasRegPeriod() {
        return _regperiod != null && _regperiod.length() > 0;
    }

    public void setRegPeriod(String period_) {
        _regperiod = period_;
    }

    public String getEPPCode() {
        return _eppcode;
    }

    public boolean hasEPPCode() {
        return _eppcode != null && _eppcode.length() > 0;
    }

    public void setEPPCode(String code_) {
        _eppcode = code_;
    }

    public String getNameserver1() {
        return _nameserver1;
    }

    public void setNameserver1(String ns_) {
        _nameserver1 = ns_;
    }

    public String getPaymentMethod() {
        return _paymentmethod;
    }

    public String getPaymentMethodDisplay() {
        return _paymentmethodDisplay;
    }

    /**
     * Fills both payment fields from one item. The module becomes the value that
     * hasSufficientInfoToPost checks, and the display name is kept alongside it. The item must not
     * be null.
     */
    public void setPaymentMethod(PaymentMethodItem item_) {
        _paymentmethod = item_.getModule();
        _paymentmethodDisplay = item_.getDisplayName();
    }

    public boolean hasNoEmail() {
        return _noemail;
    }

    public void setNoEmail(boolean value_) {
        _noemail = value_;
    }

    public boolean hasNoInvoice() {
        return _noinvoice;
    }

    public void setNoInvoice(boolean value_) {
        _noinvoice = value_;
    }

    public boolean hasNoInvoiceEmail() {
        return _noinvoiceemail;
    }

    public void setNoInvoiceEmail(boolean value_) {
        _noinvoiceemail = value_;
    }

    @Override
    public String toString() {
        // Returns the product id, which is null until setProductId or the parcel constructor sets
        // it.
        return _product_id;
    }

    public void setPriceOverride(String price_) {
        _priceOverride = price_;
    }

    public String getPriceOverride() {
        return _priceOverride;
    }

    public boolean hasPriceOverride() {
        return _priceOverride != null && _priceOverride.length() > 0;
    }

    public void setPromoCode(String promo_) {
        _promo_code = promo_;
    }

    public String getPromoCode() {
        return _promo_code;
    }

    public boolean hasPromoCode() {
        return _promo_code != null && _promo_code.length() > 0;
    }

    // Parcelable:
    public static final Parcelable.Creator<NewOrderItem> CREATOR =
            new Parcelable.Creator<NewOrderItem>() {
                @Override
                public NewOrderItem createFromParcel(Parcel in) {
                    return new NewOrderItem(in);
                }

                @Override
                public NewOrderItem[] newArray(int size) {
                    return new NewOrderItem[size];
                }
            };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(_clientId);
        dest.writeString(_product_id);
        dest.writeString(_product_name);
        dest.writeString(_domain);
        dest.writeString(_billing_cycle);
        dest.writeString(_billing_cycleDisplay);
        dest.writeString(_domain_type);
        dest.writeString(_domain_typeDisplay);
        dest.writeString(_regperiod);
        dest.writeString(_eppcode);
        dest.writeString(_nameserver1);
        dest.writeString(_paymentmethod);
        dest.writeString(_paymentmethodDisplay);
        dest.writeString(_priceOverride);
        dest.writeString(_promo_code);
        // Booleans go into the parcel as 1 or 0; the parcel constructor turns them back by
        // comparing with 1.
        dest.writeInt(_noemail ? 1 : 0);
        dest.writeInt(_noinvoice ? 1 : 0);
        dest.writeInt(_noinvoiceemail ? 1 : 0);
    }

    // PRIVATE:
    private String _clientId;
    private String _product_id;
    private String _product_name;
    private String _domain;

    /**
     * Except for payment method, each Display field is set independently of its value field, so
     * the two are not guaranteed to stay in step.
     */
    private String _billing_cycle;
    private String _billing_cycleDisplay;

    /**
     * The literal "none" is treated as unset by isDomainTypeOK but not by hasSufficientDomainInfo.
     */
    private String _domain_type;
    private String _domain_typeDisplay;
    private String _regperiod;
    private String _eppcode;
    private String _nameserver1;

    private String _paymentmethod;
    private String _paymentmethodDisplay;

    /**
     * These flags default to false on a new object.
     */
    private boolean _noemail;
    private boolean _noinvoice;
    private boolean _noinvoiceemail;

    private String _priceOverride;
    private String _promo_code;
}
