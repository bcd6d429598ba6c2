/*
 * Shows menu items, each with name, price, a veg or non-veg indicator and the quantity already in
 * the cart, plus buttons to add or remove one. The cart lives in the SQLiteHandler database, not
 * in this adapter. Each button writes through the database and shows the count it returns, and
 * each bind reads the stored count back, so quantities survive scrolling and rebinding. Row taps
 * and empty-list checks go to the registered MenuItemListener.
 */
package com.selneria.admin.myapplication.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.selneria.admin.myapplication.R;
import com.selneria.admin.myapplication.SQLiteHandler;
import com.selneria.admin.myapplication.models.MenuItem;

import java.util.ArrayList;

public class MenuItemsAdapter extends RecyclerView.Adapter<MenuItemsAdapter.ItemHolder> {

    private MenuItemListener menuItemListener;
    private ArrayList<MenuItem> menuItems = new ArrayList<>();
    private LayoutInflater layoutInflater;
    private Context mContext;
    /**
     * One handler per adapter, shared by all holders through their parent reference.
     */
    private SQLiteHandler db;


    public MenuItemsAdapter(Context context) {
        layoutInflater = LayoutInflater.from(context);
        mContext = context;
        db = new SQLiteHandler(mContext);
    }

    /**
     * The listener is called on every add without a null check, so setMenuItemListener must come
     * first.
     */
    public void addMenuItem(MenuItem menuItem){
        menuItems.add(menuItem);
        getMenuItemListener().checkEmptyRecyclerView();
    }

    @Override
    public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = layoutInflater.inflate(R.layout.item_layout_menu, parent, false);
        return new ItemHolder(view,this);
    }

    @Override
    public void onBindViewHolder(ItemHolder holder, int position) {
        MenuItem menuItem = menuItems.get(position);
        holder.setMenuItem(menuItem);
    }

    @Override
    public int getItemCount() {
        return menuItems.size();
    }

    public void setMenuItemListener(MenuItemListener menuItemListener) {
        this.menuItemListener = menuItemListener;
    }

    private MenuItemListener getMenuItemListener(){
        return menuItemListener;
    }

    public static class ItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView itemName;
        private TextView itemPrice;
        private ImageView dishType;
        private TextView quantity;
        private Button addItem;
        private Button removeItem;

        private MenuItem menuItem;
        private MenuItemsAdapter parent;

        ItemHolder(View itemView, MenuItemsAdapter par) {
            super(itemView);
            itemView.setOnClickListener(this);
            this.parent=par;
            itemName = (TextView) itemView.findViewById(R.id.ItemName);
            itemPrice = (TextView) itemView.findViewById(R.id.ItemPrice);
            dishType = (ImageView) itemView.findViewById(R.id.type);
            quantity = (TextView) itemView.findViewById(R.id.quantity);
            // Hidden until a count is known; setMenuItem shows it only when the stored count is
            // above zero.
            quantity.setVisibility(View.INVISIBLE);
            addItem = (Button) itemView.findViewById(R.id.add_to_cart);
            removeItem = (Button) itemView.findViewById(R.id.del_cart);
            addItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The returned count is the item's new stored quantity, shown right away
                    // without rebinding the row.
                    int quant = parent.db.addCartItem(menuItem.getId());
                    quantity.setText(String.valueOf(quant));
                    quantity.setVisibility(View.VISIBLE);
                }
            });
            removeItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A count of zero or less hides the label rather than showing 0.
                    int quant = parent.db.removeCartItem(menuItem.getId());
                    if(quant>0){
                        quantity.setText(String.valueOf(quant));
                        quantity.setVisibility(View.VISIBLE);
                    }else {
                        quantity.setVisibility(View.INVISIBLE);
                    }
                }
            });
        }

        void setMenuItem(MenuItem item){
            menuItem = item;
            itemName.setText(item.getName());
            itemPrice.setText(String.valueOf(item.getPrice()));
            if(!item.isVeg()) {
                dishType.setImageResource(R.drawable.indicator_non_veg);
                // Logs each non-veg item's name under the MenuList tag.
                Log.d("MenuList", item.getName());
            } else {
                // a recycled holder may still show another item's indicator
                dishType.setImageResource(R.drawable.indicator_veg);
            }
            // Read from the database on each bind so the label matches what the buttons stored
            // earlier; for example, an item added twice shows 2.
            int quant = parent.db.getQuantityOfItem(menuItem.getId());
            if(quant>0){
                quantity.setText(String.valueOf(quant));
                quantity.setVisibility(View.VISIBLE);
            }else {
                // a recycled holder may still show another item's quantity
                quantity.setVisibility(View.INVISIBLE);
            }
        }

        public MenuItem getMenuItem() {
            return menuItem;
        }

        /**
         * A tap on the row, outside the buttons, is passed to the listener with the holder and its
         * adapter position.
         */
        @Override
        public void onClick(View view) {
            MenuItemListener menuItemListener = parent.getMenuItemListener();
            if(menuItemListener!=null){
                menuItemListener.onItemClick(this,getAdapterPosition());
            }
        }
    }

    /**
     * Implemented by the screen hosting the menu; checkEmptyRecyclerView runs after every add.
     */
    public interface MenuItemListener {
        void onItemClick(ItemHolder item, int pos);
        void checkEmptyRecyclerView();
    }
}
