/*
 * Displays a horizontal list of stories in a RecyclerView, with position 0 always drawn as a
 * "create story" tile and every other position drawn as a story tile. Tile images load through one
 * shared Glide request builder. Images are either fetched from URLs built from stored preference
 * values or read from local files. The same list is handed to Glide's scroll preloader through
 * getPreloadItems and getPreloadRequestBuilder. The holder's image view is passed to the size
 * provider on each bind, which gives the preloader the target size it needs. Clicks open the story
 * viewer or the story creator for a result.
 */
package com.fentenex.csa.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.ListPreloader;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.integration.recyclerview.RecyclerViewPreloader;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.transition.DrawableCrossFadeFactory;
import com.bumptech.glide.util.ViewPreloadSizeProvider;
import com.fentenex.core.model.FeedItem;
import com.fentenex.core.model.Stories;
import com.fentenex.core.model.Story;
import com.fentenex.core.utility.SecretTextView;
import com.fentenex.csa.R;
import com.fentenex.csa.managers.GeneralManager;

import java.util.List;

/**
 * Shows the story carousel with a "create story" tile first, and feeds story images to Glide's
 * scroll preloader. The context must be an FentenexBaseActivity, since click handlers cast it
 * to that type and to Activity.
 */
public class StoryCarousellAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ListPreloader.PreloadModelProvider<Story> {

	private static final String TAG = StoryCarousellAdapter.class.getSimpleName();
	/**
	 * View type codes; getItemViewType returns only CREATE_STORY or STORY, and onCreateViewHolder
	 * inflates the feed layout for any code other than CREATE_STORY.
	 */
	private static final int STORY = 0;
	private static final int SYSTEM_STORY = 1;
	private static final int CREATE_STORY = 2;

	private Context mContext;

	/**
	 * Set to true by addStories when the final story in the merged list is a system story.
	 */
	private boolean isLoadingMore = false;
	private Stories stories;
	private RequestBuilder<Drawable> requestImageBuilder;
	/**
	 * Kept from onAttachedToRecyclerView so the item click handler can read its clickable state.
	 */
	private RecyclerView recyclerView;
	private ViewPreloadSizeProvider<Story> preloadSizeProvider;
	private String time;

	/**
	 * Adds the placeholder story with id "CREATE_STORY" to the given list at construction. The
	 * shared builder applies the error drawable, the grey placeholder, full disk caching, a center
	 * crop and a cross-fade to every image request.
	 */
	public StoryCarousellAdapter(Context context, Stories stories) {
		mContext = context;
		this.stories = stories;
		this.stories.addStory(new Story("CREATE_STORY"), true, false);
		requestImageBuilder = GlideApp.with(context)
				.asDrawable()
				.error(R.drawable.bg_default_missing_hashtag_1)
				.placeholder(R.color.grey3)
				.diskCacheStrategy(DiskCacheStrategy.ALL)
				.centerCrop()
				.transition(DrawableTransitionOptions.withCrossFade(new DrawableCrossFadeFactory.Builder().setCrossFadeEnabled(true).build()));
		preloadSizeProvider = new ViewPreloadSizeProvider<>();
	}

	public Stories getStories() {
		return stories;
	}

	/**
	 * A pulled result replaces the whole list, while any other result is appended to the current
	 * one. Afterwards the last story's time becomes the paging date. If the list ends with the
	 * placeholder, the story before it is used instead: for [A, B, CREATE_STORY] the date is B's
	 * time, and for a list holding only the placeholder, its own time is used. The placeholder is
	 * then added again before the full refresh.
	 */
	public void addStories(Stories stories) {
		if (stories.isPulled()) {
			this.stories = stories;
		} else {
			this.stories.addStories(stories.getStories(), false);
		}

		if (this.stories.getStories().size() > 0) {
			Story lastStory = this.stories.getStories().get(this.stories.getStories().size() - 1);
			// The "create story" placeholder carries no date, so use the story before it
			if ("CREATE_STORY".equals(lastStory.getId()) && this.stories.getStories().size() > 1) {
				lastStory = this.stories.getStories().get(this.stories.getStories().size() - 2);
			}
			this.stories.setLastDate(lastStory.getTime());
			if (this.stories.getStories().get(this.stories.getStories().size() - 1).isSystem()) {
				isLoadingMore = true;
			}
		}
		this.stories.addStory(new Story("CREATE_STORY"), true, false);
		notifyDataSetChanged();
	}

	/**
	 * Dropping the list makes getItemCount report 0, and notifyDataSetChanged empties the view; a
	 * repeated call while already null does nothing.
	 */
	public void clearStories() {
		if (this.stories != null) {
			this.stories = null;
			notifyDataSetChanged();
		}
	}

	@Override
	public int getItemCount() {
		return stories == null || stories.getStories() == null ? 0 : stories.getStories().size();
	}

	/**
	 * Requires a non-null list and an index within 0 to getItemCount() minus 1.
	 */
	public Story getItem(int i) {
		return stories.getStories().get(i);
	}

	/**
	 * The preloader is registered as a scroll listener and looks up to 4 items ahead, using this
	 * adapter as its model provider and the shared size provider.
	 */
	@Override
	public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
		super.onAttachedToRecyclerView(recyclerView);
		this.recyclerView = recyclerView;
		RecyclerViewPreloader<Story> preloader = new RecyclerViewPreloader<>(GlideApp.with(mContext), this, preloadSizeProvider, 4);
		recyclerView.addOnScrollListener(preloader);
	}

	/**
	 * Returns the whole list for any position, so the preloader receives every story as a
	 * candidate at each step.
	 */
	@NonNull
	@Override
	public List<Story> getPreloadItems(int position) {
		return stories.getStories();
	}

	@Nullable
	@Override
	public RequestBuilder<?> getPreloadRequestBuilder(@NonNull Story story) {
		// The picture each tile loads; the create tile has none.
		if (story.isSystem()) {
			// Each request clones the shared builder so this model is not set on the instance the
			// binds also use. The URL is asset base plus "stories/" plus media id plus ".jpg":
			// with media id 42 the path ends in "stories/42.jpg".
			return requestImageBuilder.clone().load(FentenexBaseActivity.mPreferenceManager.getString("s3_asset_url", "") + "stories/" + story.getMediaId() + ".jpg");
		}
		// A story with no owner yields null, so the preloader skips it; user story URLs are user
		// base, user id, "/stories/", media id and ".jpg".
		return story.getOwner() == null ? null : requestImageBuilder.clone().load(FentenexBaseActivity.mPreferenceManager.getString("s3_user_url", "") + story.getOwner().getUserId() + "/stories/" + story.getMediaId() + ".jpg");
	}

	@NonNull
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
		if (i == CREATE_STORY) {
			View itemView = LayoutInflater.from(viewGroup.getContext())
					.inflate(R.layout.item_story_create, viewGroup, false);
			return new CreateStoryViewHolder(itemView);
		} else {
			View itemView = LayoutInflater.from(viewGroup.getContext())
					.inflate(R.layout.item_story_feed, viewGroup, false);
			return new StoryViewHolders(itemView);
		}
	}

	@Override
	public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
		// Position 0 gets the create tile whatever story sits there, so list index 0 is never
		// bound as a story.
		if (getItemViewType(position) == CREATE_STORY) {
			CreateStoryViewHolder holder = (CreateStoryViewHolder) viewHolder;
			holder.top.setmDuration(3000);
			holder.top.show();
			GlideApp.with(mContext).asGif().load(R.drawable.bg_create_story).into(holder.gif);
		} else {
			boolean isMine = false;
			final Story story = stories.getStories().get(position);
			// A null story returns early, leaving the recycled holder showing what it was last
			// bound with.
			if (story == null) {
				return;
			}
			if (story.isSystem()) {
				StoryViewHolders holder = ((StoryViewHolders) viewHolder);
				holder.name.setText("");
				holder.name.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_system_story, 0, 0, 0);
				holder.myStories.setVisibility(View.GONE);
				requestImageBuilder.load(FentenexBaseActivity.mPreferenceManager.getString("s3_asset_url", "") + "stories/" + story.getMediaId() + ".jpg")
						.into(holder.image);
				viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						((FentenexBaseActivity) mContext).googleAnalyticsSendEvent("StoriesList", "Click a Story", String.valueOf(position));
						Intent intent = new Intent(mContext, StoryViewActivity.class);
						intent.putExtra("Stories", new Stories(stories.getStories(), false, false, false, null));
						intent.putExtra("Position", position);
						intent.putExtra("isUserStories", true);
						ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(v, 0, 0, v.getWidth(), v.getHeight());
						ActivityCompat.startActivityForResult((Activity) mContext, intent, 9303, options.toBundle());
					}
				});
			} else if (story.getOwner() != null) {
				// A local photo (media type 1) or a local video thumbnail (media type 2) is shown
				// straight from disk when the file exists. Any other case falls back to the remote
				// URL.
				if (story.getMediaType() == 1 && story.getFile() != null && story.getFile().exists()) {
					// Clearing first cancels any Glide request still pending on this recycled
					// view, which could otherwise overwrite the local image when it finishes.
					GlideApp.with(mContext).clear(((StoryViewHolders) viewHolder).image);
					((StoryViewHolders) viewHolder).image.setImageURI(
							Uri.fromFile(story.getFile()));
				} else if (story.getMediaType() == 2 && story.getThumbnailFile() != null && story.getThumbnailFile().exists()) {
					GlideApp.with(mContext).clear(((StoryViewHolders) viewHolder).image);
					((StoryViewHolders) viewHolder).image.setImageURI(
							Uri.fromFile(story.getThumbnailFile()));
				} else {
					requestImageBuilder.load(FentenexBaseActivity.mPreferenceManager.getString("s3_user_url", "") + story.getOwner().getUserId() + "/stories/" + story.getMediaId() + ".jpg")
							.into(((StoryViewHolders) viewHolder).image);
				}
				// A story is the viewer's own when its owner id equals the stored "uid"; system
				// stories keep isMine false.
				isMine = FentenexBaseActivity.mPreferenceManager.getString("uid", "").equals(story.getOwner().getUserId());
				if (isMine) {
					StoryViewHolders holder = ((StoryViewHolders) viewHolder);
					holder.myStories.setVisibility(View.VISIBLE);
					holder.name.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
					holder.name.setText("My Stories");
					holder.counter.setVisibility(View.GONE);
					viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							((FentenexBaseActivity) mContext).googleAnalyticsSendEvent("StoriesList", "Click a Story", String.valueOf(position));
							Intent intent = new Intent(mContext, StoryViewActivity.class);
							// The viewer gets a fresh list that holds at most one story: the given
							// story, and only when it has a local file and the id "TEMP". It is
							// opened at position 0 in recent-only mode.
							Stories newStoriesList = new Stories();
							// A story still being uploaded is passed along so it can be shown locally
							if (story.getFile() != null) {
								if (story.getId().equals("TEMP")) {
									newStoriesList.addStory(story, false, false);
								}
							}
							intent.putExtra("Stories", newStoriesList);
							intent.putExtra("Position", 0);
							intent.putExtra("isUserStories", true);
							intent.putExtra("isOnlyRecent", true);
							ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(v, 0, 0, v.getWidth(), v.getHeight());
							ActivityCompat.startActivityForResult((Activity) mContext, intent, 9303, options.toBundle());

						}
					});
				} else {
					StoryViewHolders holder = ((StoryViewHolders) viewHolder);
					holder.myStories.setVisibility(View.GONE);
					holder.name.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
					holder.name.setText(story.getOwner().getNickname());
					viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The click handlers use the position captured when this tile was
							// bound, both for the analytics label and for the "Position" extra.
							Log.e(TAG, "CLicked item clickable=" + recyclerView.isClickable());
							((FentenexBaseActivity) mContext).googleAnalyticsSendEvent("StoriesList", "Click a Story", String.valueOf(position));
							Intent intent = new Intent(mContext, StoryViewActivity.class);
							// The viewer receives a new Stories built from the current list,
							// including the placeholder, with the start index set to this tile's
							// position.
							intent.putExtra("Stories", new Stories(stories.getStories(), false, false, false, null));
							intent.putExtra("Position", position);
							intent.putExtra("isUserStories", false);
							ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(v, 0, 0, v.getWidth(), v.getHeight());
							ActivityCompat.startActivityForResult((Activity) mContext, intent, 9303, options.toBundle());
						}
					});
				}
			}
			StoryViewHolders holder = ((StoryViewHolders) viewHolder);
			// The counter and its shadow show only for another user's or a system story with a
			// positive count. A count of 3 on someone else's story shows both, while the same
			// count on one's own story hides them.
			holder.counter.setVisibility(story.getCounter() > 0 && !isMine ? View.VISIBLE : View.GONE);
			holder.centerShadow.setVisibility(story.getCounter() > 0 && !isMine ? View.VISIBLE : View.GONE);
			holder.counter.setText(FentenexBaseActivity.getNumberString(story.getCounter()));
			// Handing over a bound image view lets the preload size provider learn the size to
			// request for preloaded images.
			preloadSizeProvider.setView(holder.image);

		}
	}

	@Override
	public int getItemViewType(int position) {
		if (position == 0) {
			return CREATE_STORY;
		} else {
			return STORY;
		}
	}


	public class CreateStoryViewHolder extends RecyclerView.ViewHolder {
		public SecretTextView top;
		public ImageView gif;

		public CreateStoryViewHolder(View itemView) {
			super(itemView);
			top = (SecretTextView) itemView.findViewById(R.id.item_storycreate_top);
			gif = (ImageView) itemView.findViewById(R.id.item_storycreate_gif);

			// Opens the story creator for a result; when GeneralManager.isGuest is true at holder
			// creation, the guest listener replaces this one.
			itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					((FentenexBaseActivity) mContext).googleAnalyticsSendEvent("StoriesList", "Create a Story Thumb", null);
					Intent intent = new Intent(mContext, StoryCreateActivity.class);
					ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(v, 0, 0, v.getWidth(), v.getHeight());
					ActivityCompat.startActivityForResult((Activity) mContext, intent, 9304, options.toBundle());
				}
			});

			if (GeneralManager.isGuest) {
				itemView.setOnClickListener(((FentenexBaseActivity) mContext).onGuestClickListener);
			}
		}
	}


	/**
	 * Holds the views of a feed tile; myStories marks the viewer's own tile, and centerShadow
	 * backs the counter.
	 */
	private class StoryViewHolders extends RecyclerView.ViewHolder {
		public AppCompatImageView image;
		public ImageView myStories;
		public View centerShadow;
		public TextView name;
		public TextView counter;

		public StoryViewHolders(View itemView) {
			super(itemView);
			image = (AppCompatImageView) itemView.findViewById(R.id.item_story_image);
			myStories = (ImageView) itemView.findViewById(R.id.item_story_mine);
			centerShadow = itemView.findViewById(R.id.item_story_center_shadow);
			name = (TextView) itemView.findViewById(R.id.item_story_name);
			counter = (TextView) itemView.findViewById(R.id.item_story_counter);
		}

	}
}
