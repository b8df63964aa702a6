/*
 * Feeds a RecyclerView with one card per Trip, showing a round letter badge, the passenger name,
 * the status or fare, the start address and the booked time. The adapter owns a single list that
 * callers replace with setData or extend with appendData, and each caller must then send the
 * matching notify call itself. Card clicks all go to one shared listener, which has to be set
 * before rows are created because onCreateViewHolder attaches it only at that point.
 */
package in.syvaria.driver.fragment.TripList;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.amulyakhare.textdrawable.util.ColorGenerator;

import in.syvaria.driver.R;
import in.syvaria.driver.model.Status;
import in.syvaria.driver.model.Trip;
import in.syvaria.driver.util.Constants;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class TripAdapter extends RecyclerView.Adapter<TripAdapter.ViewHolder> {
    List<Trip> tripList;
    Context mContext;
    TextDrawable.IBuilder builder;
    private View.OnClickListener onClickListener=null;
    ColorGenerator generator = ColorGenerator.MATERIAL;



    /**
     * Booked times are epoch milliseconds turned into day-month-year and 24-hour clock text, and
     * this one formatter is reused for every row.
     */
    SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.UK);

    public TripAdapter(Context context) {
        mContext = context;
        // Badges are round with a 4-pixel border, and only the letter and color change per row.
        builder = TextDrawable.builder().beginConfig().withBorder(4).endConfig().round();
        tripList=new ArrayList<>();
    }

    public void setData(List<Trip> data){
        // Keeps the given list object itself, so later appendData calls add into that same list.
        this.tripList = data;
    }

    public void appendData(List<Trip> data){
        this.tripList.addAll(data);
    }

    public List<Trip> getData(){
        return this.tripList;
    }

    public Trip getItem(int position){
        // The position must lie in 0..getItemCount()-1, because List.get throws otherwise.
        return tripList.get(position);
    }



    @Override
    public int getItemCount()
    {
        return tripList.size();
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int i)
    {

        Trip trip = tripList.get(i);

        int color = generator.getColor(trip.getPassengerName()); // The color is specified by a generator.
        // The badge letter is the uppercased first character, so the passenger name must be
        // non-empty; the same name always gets the same color.
        TextDrawable drawable = builder.build(trip.getPassengerName().substring(0,1).toUpperCase(), color);

        viewHolder.thumbnail.setImageDrawable(drawable);
        viewHolder.title.setText(trip.getPassengerName());

        // The trip's status code must be one of the codes mapped in Status, because getName and
        // getColor are called on the lookup result.
        Status.Properties status = Status.getStatus(trip.getStatus());
        // Completed trips show the fare instead of a label, so a fare of 250 reads "Rs. 250", but
        // they still take the completed status color.
        if(trip.getStatus()==Constants.TripStatus.COMPLETED){
            viewHolder.status.setText("Rs. "+trip.getFare());
        } else{
            viewHolder.status.setText(status.getName());
        }

        viewHolder.status.setTextColor(status.getColor());
        viewHolder.address.setText(trip.getStartAddress());
        Date resultdate = new Date(trip.getBookedForTime());
        viewHolder.time.setText(formatter.format(resultdate));

    }

    @Override
    public TripAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i)
    {
        View itemView = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.trip_row, viewGroup, false);

        // Rows created before setOnClickListener is called get no click handler, since the
        // listener is read only here.
        if(onClickListener!=null)
            itemView.setOnClickListener(onClickListener);

        return new ViewHolder(itemView);
    }

    public void setOnClickListener(View.OnClickListener onClickListener){
        this.onClickListener=onClickListener;
    }

    /**
     * Looks up the card's child views once per inflated row, so binding only has to set their
     * content.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder
    {
        CardView cardView;
        ImageView thumbnail;
        TextView title;
        TextView address;
        TextView time;
        TextView status;

        public ViewHolder(View v)
        {
            super(v);
            cardView =  (CardView) v.findViewById(R.id.cv_card);
            thumbnail = (ImageView) v.findViewById(R.id.iv_thumbnail);
            title = (TextView) v.findViewById(R.id.tv_title);
            address = (TextView) v.findViewById(R.id.tv_address);
            time = (TextView) v.findViewById(R.id.tv_time);
            status = (TextView) v.findViewById(R.id.tv_status);

        }
    }


}
