/*
 * Shows a read-only bill. It reads the cart items from the host's database and the delivery charge
 * from its session, then writes the subtotal, delivery charge and total into three text views. It
 * lists the same items in a vertical list whose adapter is switched to bill mode. Each time the
 * view is created it also pops up a rating dialog. The host must be a BaseActivity, since every
 * lookup casts getActivity() to it.
 */
package com.selneria.admin.myapplication.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selneria.admin.myapplication.BaseActivity;
import com.selneria.admin.myapplication.CustomRequest;
import com.selneria.admin.myapplication.DividerItemDecoration;
import com.selneria.admin.myapplication.R;
import com.selneria.admin.myapplication.adapters.CartItemsAdapter;
import com.selneria.admin.myapplication.models.CartItem;

import java.util.ArrayList;

public class BillFragment extends Fragment {

    private RecyclerView myRecyclerView;
    private CartItemsAdapter myRecyclerViewAdapter;
    private LinearLayoutManager linearLayoutManager;
    private ArrayList<CartItem> cartItems;
    private CustomRequest customRequest;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_bill, container, false);

        // cartItems must be set before computeBill runs below, because computeBill sums this
        // field.
        cartItems = ((BaseActivity)getActivity()).db.getCartItems();
        // The total adds the parsed delivery charge to the subtotal. For items worth 120.5 and 80
        // and a charge of "30", the views read 200.5, 30 and 230.5. A charge string that is not a
        // number makes Float.parseFloat throw, and the view is not built.
        String delCharge = ((BaseActivity)getActivity()).session.getDeliveryCharge();

        ((TextView)view.findViewById(R.id.txt_sub_total)).setText(String.valueOf(computeBill()));
        ((TextView)view.findViewById(R.id.txt_delivery_charge)).setText(delCharge);
        ((TextView)view.findViewById(R.id.txt_total)).setText(String.valueOf(computeBill()+Float.parseFloat(delCharge)));

        myRecyclerView = (RecyclerView)view.findViewById(R.id.recycler_bill);
        myRecyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), null));
        linearLayoutManager = new LinearLayoutManager(getContext(),LinearLayoutManager.VERTICAL,false);
        myRecyclerViewAdapter = new CartItemsAdapter(getContext());
        // Puts the adapter in bill mode; CartFragment uses the same adapter without this flag.
        myRecyclerViewAdapter.setBill(true);

        myRecyclerViewAdapter.setCartItemListener(new CartItemsAdapter.CartItemListener(){

            @Override
            public void onItemClick(CartItemsAdapter.ItemHolder item, int position) {

            }

            @Override
            public void checkEmptyRecyclerView() {
                // Toggles the host activity's no-entries layout, not one inside this fragment's
                // view.
                if(myRecyclerViewAdapter.getItemCount() == 0){
                    ((BaseActivity)getActivity()).noEntryLayout.setVisibility(View.VISIBLE);
                }
                else
                    ((BaseActivity)getActivity()).noEntryLayout.setVisibility(View.GONE);
            }

            @Override
            public void updateTotal() {

            }
        });

        myRecyclerView.setLayoutManager(linearLayoutManager);
        myRecyclerView.setAdapter(myRecyclerViewAdapter);

        for (CartItem cartItem : cartItems) {
            myRecyclerViewAdapter.addCartItem(cartItem);
        }

        showFeedbackDialog();

        return view;
    }

    /**
     * Sums getValue over the items read in onCreateView and gives 0 for an empty cart. It is
     * called twice, once for the subtotal and once for the total.
     */
    private float computeBill(){
        float bill=0;
        for (CartItem item : cartItems) {
            bill = bill + item.getValue();
        }
        return bill;
    }

    /**
     * Builds a new dialog from the rating layout on every call. Its feedback button only dismisses
     * it, and nothing is read from the layout.
     */
    private void showFeedbackDialog(){
        final Dialog feedbackDialog = new Dialog(getContext());
        feedbackDialog.setContentView(R.layout.dialog_rating);
        feedbackDialog.findViewById(R.id.btn_feedback).setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                feedbackDialog.dismiss();
            }
        });
        feedbackDialog.show();
    }

}
