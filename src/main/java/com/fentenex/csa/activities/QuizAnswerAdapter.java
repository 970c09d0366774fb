/*
 * Binds a quiz's answers, held in an array in QuizXtraData, to rows that each send their index to
 * a click listener. Each row's background is chosen by position. Once the quiz is voted on or
 * expired, rows are disabled and show each answer's percentage. Answer images load from the quiz
 * owner's feed folder when a user id and an image name exist. Guests get the host activity's guest
 * click listener instead of the answer listener.
 */
package com.fentenex.csa.activities;

import android.content.Context;
import android.graphics.PorterDuff;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.transition.DrawableCrossFadeFactory;
import com.fentenex.core.model.QuizAnswer;
import com.fentenex.core.model.QuizXtraData;
import com.fentenex.csa.R;
import com.fentenex.csa.managers.GeneralManager;

class QuizAnswerAdapter extends RecyclerView.Adapter<QuizAnswerAdapter.QuizViewHolder>  {

    /**
     * Kept as a field across binds, so a position above 3 keeps whatever background the previous
     * bind chose.
     */
    private int backgroundResource;

    public interface OnItemClickListener {
        void onItemClick(int pos);
    }

    private OnItemClickListener answerListener;

    private QuizXtraData quizXtraData;
    private Context mContext;
    private String userId;


    /**
     * userId names the owner of the answer images and forms part of their URL. Without it no image
     * is loaded.
     */
    public QuizAnswerAdapter(QuizXtraData quizXtraData, String userId, OnItemClickListener listener) {
        this.quizXtraData = quizXtraData;
        this.userId = userId;
        this.answerListener = listener;


    }

    @Override
    public QuizViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Context comes from the first parent and is kept. bind casts it to
        // FentenexBaseActivity, so the list must sit in such an activity.
        if (mContext==null)
            mContext = parent.getContext();


        // create a view from the custom row layout
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_quiz_answer, parent, false);
        return new QuizViewHolder(view);

    }


    @Override
    public void onBindViewHolder(QuizViewHolder holder, int position) {
        // Sets the click handling before the content, even when the answer at this index is null.
        holder.bind(position, answerListener);
        QuizAnswer quizAnswer = quizXtraData.getAnswers()[position];

        if (quizAnswer!=null) {
            // Positions 0 to 3 map to the four placeholder backgrounds. For example, the third
            // answer (position 2) gets bg_rounded_placeholder3.
            switch(position) {
                case 0:
                    backgroundResource = R.drawable.bg_rounded_placeholder1;
                    break;
                case 1:
                    backgroundResource = R.drawable.bg_rounded_placeholder2;
                    break;
                case 2:
                    backgroundResource = R.drawable.bg_rounded_placeholder3;
                    break;
                case 3:
                    backgroundResource = R.drawable.bg_rounded_placeholder4;
                    break;
            }
            holder.quizAnswerLO.setBackgroundResource(backgroundResource);

            // Voted or expired quizzes take no more answers, so the row is disabled and made
            // unclickable.
            holder.quizAnswerLO.setEnabled(!(quizXtraData.isVoted() || quizXtraData.isExpired()));
            holder.quizAnswerLO.setClickable(!(quizXtraData.isVoted() || quizXtraData.isExpired()));
            // The percentage is hidden first because the row may be recycled. The check further
            // down shows it again for voted or expired quizzes.
            holder.quizAnswerPercent.setVisibility(View.GONE);

            holder.quizAnswerText.setText(quizAnswer.getText());
            // The image is shown only when both the user id and the answer image name are
            // non-empty. The URL takes the form <s3_user_url><userId>/feed/<image>_t.jpg.
            if (!TextUtils.isEmpty(userId) && !TextUtils.isEmpty(quizAnswer.getImage())) {

                if (quizXtraData.isVoted() || quizXtraData.isExpired())
                    holder.quizAnswerImage.setColorFilter(backgroundResource, PorterDuff.Mode.DST_ATOP);

                holder.quizAnswerImage.setVisibility(View.VISIBLE);


                GlideApp.with(mContext)
                        .asDrawable()
                        .placeholder(R.color.white)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .centerCrop()
                        .transition(DrawableTransitionOptions.withCrossFade(
                                new DrawableCrossFadeFactory.Builder().setCrossFadeEnabled(true).build()))
                        .load(FentenexBaseActivity.mPreferenceManager.getString("s3_user_url", "") + userId + "/feed/" + quizAnswer.getImage() + "_t.jpg")
                        .into(holder.quizAnswerImage);
            } else {
                holder.quizAnswerImage.setVisibility(View.GONE);
            }

            if (quizXtraData.isVoted() || quizXtraData.isExpired()) {
                holder.quizAnswerPercent.setVisibility(View.VISIBLE);
                holder.quizAnswerPercent.setText(quizAnswer.getPercentage() + "%");
            }
        }
    }

    @Override
    public int getItemCount() {
        // Returns 0 when the quiz data or its answer array is null, so no row is bound.
        return (quizXtraData!=null && quizXtraData.getAnswers()!=null? quizXtraData.getAnswers().length:0);
    }


    class QuizViewHolder extends RecyclerView.ViewHolder {


        public ConstraintLayout quizAnswerLO;
        public ImageView quizAnswerImage;
        public TextView quizAnswerText;
        public TextView quizAnswerPercent;

        public QuizViewHolder(View view) {
            super(view);

            quizAnswerLO = view.findViewById(R.id.quiz_answer_lo);
            quizAnswerImage = view.findViewById(R.id.quiz_answer_image);
            quizAnswerText = view.findViewById(R.id.quiz_answer_text);
            quizAnswerPercent = view.findViewById(R.id.quiz_answer_percent);
        }

        /**
         * Runs on every bind, so a recycled row always takes the current index and listener.
         */
        public void bind(final int answerNum, final OnItemClickListener listener) {

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClick(answerNum);
                }
            });

            // For guests, the answer listener is replaced by the host activity's
            // onGuestClickListener. This requires mContext to be a FentenexBaseActivity.
            if (GeneralManager.isGuest ){
                itemView.setOnClickListener(((FentenexBaseActivity)mContext).onGuestClickListener);

            }

        }
    }



}
