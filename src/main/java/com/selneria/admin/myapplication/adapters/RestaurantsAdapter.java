/*
 * Lists restaurants in a RecyclerView, each row showing the name and a picture loaded from the
 * restaurant's image URL through Volley's NetworkImageView. Rows are appended through
 * addRestaurant, which asks the RestaurantsListener to check for an empty list. A tap on a row
 * passes the holder and its position to that listener.
 */
package com.selneria.admin.myapplication.adapters;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.selneria.admin.myapplication.R;
import com.selneria.admin.myapplication.Requestqueue;
import com.selneria.admin.myapplication.models.Restaurant;

import java.util.ArrayList;

public class RestaurantsAdapter extends RecyclerView.Adapter<RestaurantsAdapter.ItemHolder> {

    private RestaurantsListener restaurantsListener;
    private ArrayList<Restaurant> restaurants = new ArrayList<>();
    private LayoutInflater layoutInflater;
    private Context mContext;

    public RestaurantsAdapter(Context context) {
        layoutInflater = LayoutInflater.from(context);
        mContext = context;
    }

    /**
     * The listener is called without a null check, so setRestaurantListener must be called before
     * the first add; the adapter is not notified here.
     */
    public void addRestaurant(Restaurant restaurant){
        restaurants.add(restaurant);
        getRestaurantListener().checkEmptyRecyclerView();
    }

    @Override
    public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = layoutInflater.inflate(R.layout.item_layout_restaurant, parent, false);
        return new ItemHolder(view,this);
    }

    @Override
    public void onBindViewHolder(ItemHolder holder, int position) {
        Restaurant r = restaurants.get(position);
        holder.setRestaurant(r);
    }

    @Override
    public int getItemCount() {
        return restaurants.size();
    }

    public void setRestaurantListener(RestaurantsListener restaurantsListener) {
        this.restaurantsListener = restaurantsListener;
    }

    private RestaurantsListener getRestaurantListener(){
        return restaurantsListener;
    }

    public static class ItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView txtRestName;
        CardView cv;
        private NetworkImageView mNetworkImageView;
        private ImageLoader mImageLoader;
        private Restaurant restaurant;
        private RestaurantsAdapter parent;

        ItemHolder(View itemView,RestaurantsAdapter parent) {
            super(itemView);
            itemView.setOnClickListener(this);
            this.parent=parent;
            txtRestName = (TextView) itemView.findViewById(R.id.restaurant_name);
            mNetworkImageView = (NetworkImageView) itemView.findViewById(R.id.networkImageView);
            // Every holder uses the ImageLoader of the shared Requestqueue instance, so all image
            // requests go through that one loader.
            mImageLoader = Requestqueue.getInstance().getImageLoader();
            // The info button in the row layout is removed, so these rows offer only the whole-row
            // tap.
            itemView.findViewById(R.id.btn_rest_info).setVisibility(View.GONE);
        }

        void setRestaurant(Restaurant restaurant){
            this.restaurant = restaurant;
            txtRestName.setText(restaurant.getName());
            // getImage must not be null; an empty string means no picture for this restaurant.
            if(!restaurant.getImage().isEmpty())
                mNetworkImageView.setImageUrl(restaurant.getImage(),mImageLoader);
            else
                // a recycled holder may still show another restaurant's image
                mNetworkImageView.setImageUrl(null,mImageLoader);
        }

        public Restaurant getRestaurant() {
            return restaurant;
        }

        /**
         * Taps reach the listener only when one is set; the position can be
         * RecyclerView.NO_POSITION right after a data change.
         */
        @Override
        public void onClick(View view) {
            RestaurantsListener restaurantsListener = parent.getRestaurantListener();
            if(restaurantsListener!=null){
                restaurantsListener.onItemClick(this,getAdapterPosition());
            }
        }
    }

    /**
     * Implemented by the screen showing the list; checkEmptyRecyclerView runs after every add.
     */
    public interface RestaurantsListener {
        void onItemClick(ItemHolder item,int pos);
        void checkEmptyRecyclerView();
    }
}
