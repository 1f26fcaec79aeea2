package com.daldevex.fit.stratasync;

/**
 * The fields of a quote request: contact details and how the user may be contacted.
 */
public interface IQuoteRequestModel
{
    String getName();
    void setName(String value);

    String getEmail();
    void setEmail(String value);

    String getPhone();
    void setPhone(String value);

    String getCompany();
    void setCompany(String value);

    String getSalesRep();
    void setSalesRep(String value);

    boolean getAllowContact();
    void setAllowContact(boolean value);

    boolean getContactByEmail();
    void setContactByEmail(boolean value);

    boolean getContactByPhone();
    void setContactByPhone(boolean value);

    boolean getShouldValidate();
    void setShouldValidate(boolean value);
}
