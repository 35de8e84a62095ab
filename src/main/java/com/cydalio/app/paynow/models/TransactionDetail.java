package com.cydalio.app.paynow.models;

import org.joda.time.DateTime;

/**
 * One transaction of the signed-in user, as the transactions list shows it.
 */
public class TransactionDetail {

    private String ID, name, mobileNo, type, status, remarks, gateway;
    private double amount;
    private DateTime timeStamp;

    /**
     * The kind of the transaction, from the type that the server sends: 1 sent to another user,
     * 2 received from another user, 3 money added to one's own wallet, 0 any other.
     */
    public int getTypeCat() {
        switch (type.toLowerCase()) {
            case "sent":
                return 1;
            case "received":
                return 2;
            case "added":
                return 3;
            default:
                return 0;
        }
    }

    public String getID() {
        return ID;
    }

    public void setID(String ID) {
        this.ID = ID;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setMobileNo(String mobileNo) {
        this.mobileNo = mobileNo;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }

    public DateTime getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(DateTime timeStamp) {
        this.timeStamp = timeStamp;
    }

    public void setGateway(String gateway) {
        this.gateway = gateway;
    }
}
