/*
 * Feeds the credits list into a RecyclerView as cards, one card per entry of the shared
 * CreditsRepository list. RecyclerView calls onCreateViewHolder to inflate a card and look up its
 * child views once, then calls onBindViewHolder to fill that card for a position. Both delegate to
 * public helpers that hold the logic. Binding reads the entry at that position, sets its title,
 * summary and image, and makes a tap on the card open the entry's URL through the context kept
 * from construction.
 */
package com.eldanor.lockscreenobserver.credits;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.eldanor.lockscreenobserver.R;

public class CreditsAdapter extends RecyclerView.Adapter<CreditsAdapter.CreditsViewHolder> {

    /**
     * Used only to start the view activity from card taps, and held for as long as the adapter
     * lives.
     */
    private Context context;
    private CreditsRepository repository;

    public CreditsAdapter(Context context) {
        this.context = context;

        repository = CreditsRepository.getInstance();
    }

    @Override
    public CreditsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(CreditsViewHolder holder, int position) {
        bindCredit(holder, position);
    }

    public CreditsViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_credits_list_item, parent, false);
        return new CreditsViewHolder(view);
    }

    public void bindCredit(CreditsViewHolder holder, int position) {
        // Holders are recycled, so each branch below sets both content and visibility; a card
        // reused from an entry that had a summary or image would otherwise keep showing it.
        final CreditsRepository.CreditItem item = repository.getItems().get(position);
        holder.titleView.setText(item.getTitle());
        if (TextUtils.isEmpty(item.getSummary())) {
            holder.summaryView.setText("");
            holder.summaryView.setVisibility(View.GONE);
        } else {
            holder.summaryView.setText(item.getSummary());
            holder.summaryView.setVisibility(View.VISIBLE);
        }

        // -1 is CreditItem's default for no image. INVISIBLE keeps the image's layout space,
        // whereas an empty summary uses GONE and gives its space up.
        if (item.getImageResId() == -1) {
            holder.imageView.setVisibility(View.INVISIBLE);
        } else {
            holder.imageView.setImageResource(item.getImageResId());
            holder.imageView.setVisibility(View.VISIBLE);
        }

        // Each bind replaces the previous listener, so a tap opens the URL of the item last bound
        // to this card.
        holder.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(item.getUrl()));
                context.startActivity(browserIntent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return repository.getItems() == null ? 0 : repository.getItems().size();
    }

    public class CreditsViewHolder extends RecyclerView.ViewHolder {
        public TextView titleView;
        public TextView summaryView;
        public TextView urlView;
        public ImageView imageView;
        public CardView cardView;

        public CreditsViewHolder(View itemView) {
            super(itemView);

            titleView = (TextView) itemView.findViewById(R.id.credits_title);
            summaryView = (TextView) itemView.findViewById(R.id.credits_summary);
            urlView = (TextView) itemView.findViewById(R.id.credits_url);
            imageView = (ImageView) itemView.findViewById(R.id.credits_image);
            cardView = (CardView) itemView.findViewById(R.id.credits_card_view);
        }
    }
}
