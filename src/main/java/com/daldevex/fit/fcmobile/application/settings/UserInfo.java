/*
 * Keeps user and job information as a settings tree node made of twelve string leaves with empty
 * defaults plus a FiberID child node, all created in initialize on one shared storage provider.
 * One constructor places the node in an existing tree with a given provider. The other fills a
 * node from the UserJobInfo element of an XML configuration, backed by a NullStorageProvider.
 * Getters and setters pass straight through to the leaves, the custom-field methods hold no data,
 * and Save writes the tree and then commits the provider.
 */
package com.daldevex.fit.fcmobile.application.settings;

import com.daldevex.fit.dotnetcommons.treesettings.IStorageProvider;
import com.daldevex.fit.dotnetcommons.treesettings.NullStorageProvider;
import com.daldevex.fit.dotnetcommons.treesettings.TreeSettingsLeaf;
import com.daldevex.fit.dotnetcommons.treesettings.TreeSettingsNode;

import org.apache.commons.configuration.HierarchicalConfiguration;
import org.apache.commons.configuration.XMLConfiguration;

/**
 * This tree node contains user information.
 * @see TreeSettingsNode
 * @see IUserInfo
 */
public class UserInfo extends TreeSettingsNode implements IUserInfo

{

    // ********** Members **********

    private TreeSettingsLeaf<String> _company;
    private TreeSettingsLeaf<String> _address;
    private TreeSettingsLeaf<String> _operator;
    private TreeSettingsLeaf<String> _operatorID;
    private TreeSettingsLeaf<String> _customer;
    private TreeSettingsLeaf<String> _location;
    private TreeSettingsLeaf<String> _jobID;
    private TreeSettingsLeaf<String> _jobComments;
    private TreeSettingsLeaf<String> _cableID;
    private TreeSettingsLeaf<String> _connectorID;
    private TreeSettingsLeaf<String> _traySlot;
    private TreeSettingsLeaf<String> _testComments;
    /**
     * A child node rather than a leaf, created in initialize under the name FiberID and returned
     * by getFiberID.
     */
    private IFiberID _fiberID;
    /**
     * Storage provider for this tree.
     */
    private IStorageProvider _storageProvider;


    // ********** Lifecycle **********
    /**
     * C'tor
     * @param parent
     * @param name
     * @param storageProvider storage backing the leaves of this node
     */
    public UserInfo(TreeSettingsNode parent, String name, IStorageProvider storageProvider) {
        // Sets this node's parent and name; initialize then creates the leaves.
        super(parent, name);

        this.initialize(storageProvider);
    }

    /**
     * Shared by both constructors: stores the provider, creates every leaf and the FiberID child
     * with this as parent, and calls putAllChildren last.
     */
    private void initialize(IStorageProvider storageProvider) {
        _storageProvider = storageProvider;


        _company = new TreeSettingsLeaf<String>(String.class, this, "Company", leaf_PropertyChangedHandler, storageProvider, "" );
        _address = new TreeSettingsLeaf<String>(String.class, this, "Address", leaf_PropertyChangedHandler, storageProvider, "" );
        _operator = new TreeSettingsLeaf<String>(String.class, this, "Operator", leaf_PropertyChangedHandler, storageProvider, "" );
        // The storage key OperatorId differs in case from the OperatorID element read from XML.
        _operatorID = new TreeSettingsLeaf<String>(String.class, this, "OperatorId", leaf_PropertyChangedHandler, storageProvider, "" );
        _customer = new TreeSettingsLeaf<String>(String.class, this, "Customer", leaf_PropertyChangedHandler, storageProvider, "" );
        _location = new TreeSettingsLeaf<String>(String.class, this, "Location", leaf_PropertyChangedHandler, storageProvider, "" );
        _jobID = new TreeSettingsLeaf<String>(String.class, this, "JobID", leaf_PropertyChangedHandler, storageProvider, "" );
        _jobComments = new TreeSettingsLeaf<String>(String.class, this, "JobComments", leaf_PropertyChangedHandler, storageProvider, "" );
        _cableID = new TreeSettingsLeaf<String>(String.class, this, "CableID", leaf_PropertyChangedHandler, storageProvider, "" );
        _connectorID = new TreeSettingsLeaf<String>(String.class, this, "ConnectorID", leaf_PropertyChangedHandler, storageProvider, "" );
        _traySlot = new TreeSettingsLeaf<String>(String.class, this, "TraySlot", leaf_PropertyChangedHandler, storageProvider, "" );
        _testComments = new TreeSettingsLeaf<String>(String.class, this, "TestComments", leaf_PropertyChangedHandler, storageProvider, "" );

        // The FiberID child gets the same provider as the leaves.
        _fiberID = new FiberID(this, "FiberID", storageProvider);


        // Runs after every leaf and the FiberID child exist.
        super.putAllChildren();
    }

    /**
     * Has no explicit super call, so the base no-argument constructor runs and no parent or name
     * is given here.
     */
    public UserInfo(XMLConfiguration importXml)

    {

        // Leaves are backed by a NullStorageProvider, since this constructor takes no provider
        // from the caller.
        this.initialize(new NullStorageProvider());

        // configurationAt throws when the key does not select exactly one node, so the empty check
        // comes first; with no UserJobInfo element every value keeps its empty default.
        HierarchicalConfiguration userInfoNode = importXml.configurationsAt("UserJobInfo").isEmpty()
                ? null : importXml.configurationAt("UserJobInfo");


        if (userInfoNode != null)

        {
            // Each element missing from UserJobInfo reads as an empty string.
            this.setCompany(userInfoNode.getString("Company", ""));

            this.setAddress(userInfoNode.getString("Address", ""));

            this.setOperator(userInfoNode.getString("Operator", ""));

            this.setOperatorID(userInfoNode.getString("OperatorID", ""));

            this.setCustomer(userInfoNode.getString("Customer", ""));

            this.setLocation(userInfoNode.getString("Location", ""));

            this.setJobID(userInfoNode.getString("JobID", ""));

            this.setJobComments(userInfoNode.getString("JobComments", ""));

            this.setCableID(userInfoNode.getString("CableID", ""));

            // Read from the element Connector, not ConnectorID.
            this.setConnectorID(userInfoNode.getString("Connector", ""));

            this.setTraySlot(userInfoNode.getString("TraySlot", ""));

            this.setTestComments(userInfoNode.getString("TestComments",""));

            // The FiberID element sets the fiber name on the child node rather than a leaf.
            this.getFiberID().setFiberName(userInfoNode.getString("FiberID", ""));

        }

    }

    @Override

    public String getCompany() {
        return _company.getValue();
    }

    @Override

    public void setCompany(String company) {
        _company.setValue(company);
    }

    @Override

    public String getAddress() {
        return _address.getValue();
    }

    @Override

    public void setAddress(String address) {
        _address.setValue(address);
    }

    @Override

    public String getOperator() {
        return _operator.getValue();
    }

    @Override

    public void setOperator(String operator) {
        _operator.setValue(operator);
    }

    @Override

    public String getOperatorID() {
        return _operatorID.getValue();
    }

    @Override

    public void setOperatorID(String operatorID) {
        _operatorID.setValue(operatorID);
    }

    @Override

    public String getCustomer() {
        return _customer.getValue();
    }

    @Override

    public void setCustomer(String customer) {
        _customer.setValue(customer);
    }

    @Override

    public String getLocation() {
        return _location.getValue();
    }

    @Override

    public void setLocation(String location) {
        _location.setValue(location);
    }

    @Override

    public String getJobID() {
        return _jobID.getValue();
    }

    @Override

    public void setJobID(String jobID) {
        _jobID.setValue(jobID);
    }

    @Override

    public String getJobComments() {
        return _jobComments.getValue();
    }

   @Override

    public void setJobComments(String jobComments) {
        _jobComments.setValue(jobComments);
    }


    @Override

    public String getCableID() {
        return _cableID.getValue();
    }

    @Override

    public void setCableID(String cableID) {
        _cableID.setValue(cableID);
    }

    @Override

    public String getConnectorID() {
        return _connectorID.getValue();
    }

    @Override

    public void setConnectorID(String connectorID) {
        _connectorID.setValue(connectorID);
    }

    @Override

    public String getTraySlot() {
        return _traySlot.getValue();
    }

    @Override

    public void setTraySlot(String traySlot) {
        _traySlot.setValue(traySlot);
    }

    @Override

    public String getTestComments() {
        return _testComments.getValue();
    }

    @Override

    public void setTestComments(String testComments) {
        _testComments.setValue(testComments);
    }

    @Override

    public IFiberID getFiberID() {
        return _fiberID;
    }

    @Override

    public Iterable<String> GetCustomFieldNames()

    {
        // Returns null, not an empty collection, so callers must check before iterating.
        return null;
    }

    @Override

    public String GetCustomFieldValue(String fieldName)

    {
        // Returns null for every field name.
        return null;
    }

    /**
     * Ignores both arguments; no custom field is stored.
     */
    @Override

    public void SetCustomFieldValue(String fieldName, String fieldValue) {
    }

    /**
     * Has no effect on this node.
     */
    @Override

    public void AddCustomField(String fieldName, String fieldValue) {
    }

    /**
     * Has no effect on this node.
     */
    @Override

    public void RemoveCustomField(String fieldName) {
    }

    public void CopyBranchFrom(UserInfo other) {
        // Takes another node of the same type; what is copied is decided by CopyFrom in the base
        // node.
        CopyFrom(other);
    }

    public UserInfo CloneBranch() {
        // The cast holds when Clone builds its copy through New, which returns a UserInfo.
        return (UserInfo) Clone();
    }

    /**
     * Returns a new instance of this class. Used for Clone.
     */
    @Override
    protected TreeSettingsNode New(TreeSettingsNode parent, String name) {
        // The copy shares _storageProvider, which for a node built from XML is its
        // NullStorageProvider.
        return new UserInfo(parent, name, _storageProvider);
    }

    @Override

    public void Save() {
        // The base save runs first and the provider commits afterwards.
        super.Save();
        _storageProvider.commit();
    }

}
