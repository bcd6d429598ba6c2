/*
 * Shows cart lines in a RecyclerView and lets the user change each line's quantity. The adapter
 * keeps an in-memory list of CartItem rows. The buttons in each ItemHolder change the stored count
 * through SQLiteHandler and feed the returned count back through updateCartItem, which edits or
 * drops the row and redraws. After each button change the registered CartItemListener is asked to
 * recompute the total. It is also asked to check for an empty list when rows are added or dropped.
 */
package com.selneria.admin.myapplication.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.selneria.admin.myapplication.R;
import com.selneria.admin.myapplication.SQLiteHandler;
import com.selneria.admin.myapplication.models.CartItem;

import java.util.ArrayList;

public class CartItemsAdapter extends RecyclerView.Adapter<CartItemsAdapter.ItemHolder> {

    private CartItemListener cartItemListener;
    private ArrayList<CartItem> cartItems = new ArrayList<>();
    private LayoutInflater layoutInflater;
    private Context mContext;
    private SQLiteHandler db;
    /**
     * Read only when an ItemHolder is built, so setBill must be called before the list is laid
     * out; holders created earlier keep their buttons.
     */
    private boolean isBill;


    public CartItemsAdapter(Context context) {
        layoutInflater = LayoutInflater.from(context);
        mContext = context;
        db = new SQLiteHandler(mContext);
        isBill=false;
    }

    public void setBill(boolean bill) {
        isBill = bill;
    }

    public ArrayList<CartItem> getCartItems() {
        return cartItems;
    }

    /**
     * The listener is called without a null check, so setCartItemListener must come before the
     * first add.
     */
    public void addCartItem(CartItem item){
        cartItems.add(item);
        getCartItemListener().checkEmptyRecyclerView();
    }

    @Override
    public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = layoutInflater.inflate(R.layout.item_layout_cart, parent, false);
        return new ItemHolder(view,this);
    }

    @Override
    public void onBindViewHolder(ItemHolder holder, int position) {
        CartItem item = cartItems.get(position);
        holder.setCartItem(item);
    }

    @Override
    public int getItemCount() {
        return cartItems.size();
    }

    public void setCartItemListener(CartItemListener cartItemListener) {
        this.cartItemListener = cartItemListener;
    }

    private CartItemListener getCartItemListener(){
        return cartItemListener;
    }

    public static class ItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView itemName;
        private TextView itemPrice;
        private TextView quantity;
        private TextView itemValue;
        private Button addToCart;
        private Button removeFromCart;

        private CartItem cartItem;

        private CartItemsAdapter parent;

        ItemHolder(View itemView,CartItemsAdapter par) {
            super(itemView);
            itemView.setOnClickListener(this);
            this.parent=par;
            itemName = (TextView) itemView.findViewById(R.id.ItemName);
            itemPrice = (TextView) itemView.findViewById(R.id.ItemPrice);
            quantity = (TextView) itemView.findViewById(R.id.Qty);
            itemValue = (TextView) itemView.findViewById(R.id.ItemValue);
            addToCart = (Button) itemView.findViewById(R.id.addtoCart);
            removeFromCart = (Button) itemView.findViewById(R.id.delcart);

            // In bill mode rows are read-only: both quantity buttons are removed from the layout.
            if(parent.isBill){
                addToCart.setVisibility(View.GONE);
                removeFromCart.setVisibility(View.GONE);
            }

            addToCart.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // no position between a data set change and the next layout
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                    // The handler returns the item's stored count after the change, which becomes
                    // the row's new quantity.
                    int count = parent.db.addCartItem(cartItem.getMenuItem().getId());
                    parent.updateCartItem(getAdapterPosition(),count);
                    parent.getCartItemListener().updateTotal();
                }
            });

            removeFromCart.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // no position between a data set change and the next layout
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                    int count = parent.db.removeCartItem(cartItem.getMenuItem().getId());
                    parent.updateCartItem(getAdapterPosition(),count);
                    parent.getCartItemListener().updateTotal();
                }
            });

        }

        void setCartItem(CartItem item){
            cartItem = item;
            itemName.setText(item.getMenuItem().getName());
            itemPrice.setText(String.valueOf(item.getMenuItem().getPrice()));
            quantity.setText(String.valueOf(item.getCount()));
            itemValue.setText(String.valueOf(item.getValue()));
        }

        public CartItem getCartItem() {
            return cartItem;
        }

        /**
         * A tap on the row itself is forwarded to the listener, if one is set; taps on the two
         * buttons are handled by their own listeners.
         */
        @Override
        public void onClick(View view) {
            CartItemListener cartItemListener = parent.getCartItemListener();
            if(cartItemListener!=null){
                cartItemListener.onItemClick(this,getAdapterPosition());
            }
        }
    }

    /**
     * Applies a count returned by the database to the row at pos. A count below 1 drops the row
     * and rechecks emptiness. Otherwise the line value is recomputed from the count: for example,
     * count 3 at price 40 gives value 120.
     */
    public void updateCartItem(int pos, int count){
        if(count<1){
            cartItems.remove(pos);
            // The whole list is redrawn because positions after the removed row shift down by one.
            notifyDataSetChanged();
            getCartItemListener().checkEmptyRecyclerView();
        }else {
            CartItem c = cartItems.get(pos);
            c.setCount(count);
            c.setValue(c.getCount() * c.getMenuItem().getPrice());
            cartItems.set(pos, c);
            notifyDataSetChanged();
        }
    }

    /**
     * Implemented by the screen hosting the cart; updateTotal runs after every quantity change
     * made from a row.
     */
    public interface CartItemListener {
        void onItemClick(ItemHolder item, int pos);
        void checkEmptyRecyclerView();
        void updateTotal();
    }
}
