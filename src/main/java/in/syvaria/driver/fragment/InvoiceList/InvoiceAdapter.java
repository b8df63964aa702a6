/*
 * Binds invoices to rows of a RecyclerView, showing for each one the amount, number, status,
 * invoice date and the period it covers. The owning list fills it with setData for the first page
 * and appendData for later pages, and then makes the matching notify call itself; the adapter
 * never sends notifications on its own. Row clicks go to one shared listener, which must be set
 * before rows are inflated.
 */
package in.syvaria.driver.fragment.InvoiceList;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.amulyakhare.textdrawable.util.ColorGenerator;

import in.syvaria.driver.R;
import in.syvaria.driver.model.Invoice;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Adapter Class for Fragment
 */
public class InvoiceAdapter extends RecyclerView.Adapter<InvoiceAdapter.ViewHolder> {

    /**
     * Provides a reference to the type of views that represent items
     * in a data set.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * Each row's views are looked up once when the holder is created, so binding only has to
         * set text and colour.
         */
        CardView cardView;
        TextView title;
        TextView address;
        TextView time;
        TextView status;
        public ViewHolder(View view) {
            super(view);
            cardView = (CardView) view.findViewById(R.id.cv_card);
            // get all text fields
            title = (TextView) view.findViewById(R.id.tv_title);
            address = (TextView) view.findViewById(R.id.tv_address);
            time = (TextView) view.findViewById(R.id.tv_time);
            status = (TextView) view.findViewById(R.id.tv_status);
        }
    }

    Context mContext;
    List<Invoice> invoiceList;
    private View.OnClickListener onClickListener = null;
    TextDrawable.IBuilder builder;
    ColorGenerator generator = ColorGenerator.MATERIAL;
    /**
     * One formatter is shared by all rows. It prints a 12-hour clock with an AM/PM marker and UK
     * month abbreviations, in the device's default time zone.
     */
    SimpleDateFormat formatter = new SimpleDateFormat("dd/MMM/yyyy hh:mm aa", Locale.UK);
    public InvoiceAdapter(Context context){
        this.mContext = context;
        builder = TextDrawable.builder()
                .beginConfig()
                .withBorder(4)
                .endConfig()
                .round();
        invoiceList = new ArrayList<>();
    }

    /**
     * The adapter keeps the caller's list itself rather than a copy, so later appendData calls add
     * into that same list.
     */
    public void setData(List<Invoice> invoiceList){
        this.invoiceList = invoiceList;
    }

    public void appendData(List<Invoice> data){
        this.invoiceList.addAll(data);
    }
    public List<Invoice> getData(){
        return this.invoiceList;
    }
    public Invoice getItem(int position){
        return this.invoiceList.get(position);
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return invoiceList.size();
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Invoice invoice = invoiceList.get(position);
        // For an amount of 500 and an id of 12, the title reads "Rs.500/- (No.12)".
        holder.title.setText("Rs."+invoice.getAmount()+"/- (No."+ invoice.getId()+")");
        // Only "paid" and "pending" set the status. Any other value leaves whatever text and
        // colour the recycled view last showed.
        if("paid".equals(invoice.getStatus())){
            holder.status.setText("Paid");
            holder.status.setTextColor(mContext.getResources().getColor(R.color.Green));
        }else if("pending".equals(invoice.getStatus())){
            holder.status.setText("Pending");
            holder.status.setTextColor(mContext.getResources().getColor(R.color.colorPrimary));
        }


        // Server timestamps are in seconds
        Date invoiceTime = new Date(invoice.getInvoiceDate().longValue()*1000L);
        holder.address.setText("Invoice Date :"+formatter.format(invoiceTime));

        // The period bounds are also multiplied by 1000 in long arithmetic. For example,
        // 1500000000 seconds becomes 1500000000000 ms, a value that would overflow an int.
        Date fromTime = new Date(invoice.getFromDate().longValue()*1000L);
        Date toDate = new Date(invoice.getToDate().longValue()*1000L);


        holder.time.setText(formatter.format(fromTime)+" to "+formatter.format(toDate));
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent,int viewType) {
        // create a new view
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.invoice_row, parent, false);
        // Rows created before setOnClickListener is called get no listener, because the listener
        // is attached only here when a row is inflated.
        if(onClickListener !=null){
            itemView.setOnClickListener(onClickListener);
        }
        return new ViewHolder(itemView);
    }

    public void setOnClickListener(View.OnClickListener onClickListener){
        this.onClickListener = onClickListener;
    }
}
