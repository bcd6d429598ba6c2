/*
 * Holds a delivery point's name, its delivery charge kept as text, and a token, all fixed at
 * construction and read through getters.
 */
package com.selneria.admin.myapplication.models;

public class DeliveryPoint {
    private String id;
    private String token;
    private  String delCharge;
    private String deliveryPoint;
    /**
     * Arguments come as id, charge, point name, then token, which differs from field order, so
     * callers must follow this sequence.
     */
    public DeliveryPoint(String id,  String delCharge, String deliveryPoint, String token){
        this.deliveryPoint=deliveryPoint;
        this.delCharge=delCharge;
        this.id=id;
        this.token=token;
    }

    public String getDeliveryPoint (){return deliveryPoint;}

    public String getDelCharge()
    {
        return delCharge;
    }

    public String getToken ()
    {
        return token;
    }
}
