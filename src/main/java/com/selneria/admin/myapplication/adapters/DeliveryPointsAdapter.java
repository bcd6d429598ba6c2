/*
 * Lists delivery points in a RecyclerView, showing each point's text in one row. Points are
 * appended through addDeliveryPoint, which also asks the DeliveryPointListener to check whether
 * the list is empty. A tap on a row hands the holder and its position to that same listener.
 */
package com.selneria.admin.myapplication.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selneria.admin.myapplication.R;
import com.selneria.admin.myapplication.models.DeliveryPoint;

import java.util.ArrayList;

public class DeliveryPointsAdapter extends RecyclerView.Adapter<DeliveryPointsAdapter.ItemHolder> {

    private DeliveryPointListener deliveryPointListener;
    private ArrayList<DeliveryPoint> deliveryPoints = new ArrayList<>();
    private LayoutInflater layoutInflater;
    private Context mContext;

    public DeliveryPointsAdapter(Context context) {
        layoutInflater = LayoutInflater.from(context);
        mContext = context;
    }

    /**
     * The listener is called on every add without a null check, so setDeliveryPointListener must
     * be called first. The adapter itself is not notified here.
     */
    public void addDeliveryPoint(DeliveryPoint deliveryPoint){
        deliveryPoints.add(deliveryPoint);
        getDeliveryPointListener().checkEmptyRecyclerView();
    }

    @Override
    public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = layoutInflater.inflate(R.layout.item_layout_delivery_point, parent, false);
        return new ItemHolder(view,this);
    }

    @Override
    public void onBindViewHolder(ItemHolder holder, int position) {
        DeliveryPoint dp = deliveryPoints.get(position);
        holder.setDeliveryPoint(dp);
    }

    @Override
    public int getItemCount() {
        return deliveryPoints.size();
    }

    public void setDeliveryPointListener(DeliveryPointListener deliveryPointListener) {
        this.deliveryPointListener = deliveryPointListener;
    }

    private DeliveryPointListener getDeliveryPointListener(){
        return deliveryPointListener;
    }

    public static class ItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView txtDelPoint;
        TextView txtDelCharge;
        private DeliveryPoint deliveryPoint;
        private DeliveryPointsAdapter parent;

        ItemHolder(View itemView,DeliveryPointsAdapter parent) {
            super(itemView);
            itemView.setOnClickListener(this);
            this.parent=parent;
            txtDelPoint = (TextView) itemView.findViewById(R.id.delivery_point);
        }

        /**
         * Stores the bound point for getDeliveryPoint and shows its text; the holder is reused, so
         * each bind overwrites the previous point.
         */
        void setDeliveryPoint(DeliveryPoint deliveryPoint){
            this.deliveryPoint = deliveryPoint;
            txtDelPoint.setText(deliveryPoint.getDeliveryPoint());
        }

        public DeliveryPoint getDeliveryPoint() {
            return deliveryPoint;
        }

        /**
         * Row taps reach the listener only when one is set; the position may be
         * RecyclerView.NO_POSITION if the data set changed before the next layout.
         */
        @Override
        public void onClick(View view) {
            DeliveryPointListener deliveryPointListener = parent.getDeliveryPointListener();
            if(deliveryPointListener!=null){
                deliveryPointListener.onItemClick(this,getAdapterPosition());
            }
        }
    }

    /**
     * Implemented by the screen that shows the list; checkEmptyRecyclerView runs after every add.
     */
    public interface DeliveryPointListener {
        void onItemClick(ItemHolder item,int pos);
        void checkEmptyRecyclerView();
    }
}
