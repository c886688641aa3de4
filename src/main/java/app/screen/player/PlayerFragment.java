/*
 * Drives playback for a player screen by walking a stack of playlist queues and showing each item
 * in one of two alternating slot players. startPlayback seeds the stack from the mode and item
 * arguments. advance then takes the next item from the top queue, pushing nested playlists and
 * popping finished ones, and showSlotItem hands the item to the next slot. Slot callbacks run
 * applyTransition, which animates the swap and arms a handler timer whose run method calls advance
 * again. Pausing records times so resuming can rearm only what is left of the timer, and a root
 * player can also dispatch deferred scheduled items as overlay screens.
 */
package app.screen.player;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import cloud.calderio.player.android.R;

import app.core.EventMessage;
import app.db.model.ActionItem;
import app.db.model.ContentItem;
import app.db.model.PluginRecord;
import app.player.ItemPlayer;
import app.player.PlaylistQueue;
import app.screen.core.PlayerHelper;
import app.screen.core.PreferenceStore;
import app.screen.dialog.ScreenFragment;
import app.ui.FragmentDelegate;
import app.ui.FragmentNavigator;
import app.ui.ManagedFragment;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.Vector;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Serves as the timer Runnable posted on handler and as the listener for both slot players. A root
 * player is also a navigator listener, so overlays pause and resume it.
 */
public class PlayerFragment extends FragmentDelegate implements Runnable, ItemPlayer.Listener, FragmentNavigator.Listener {

	public static final String TAG = PlayerFragment.class.getSimpleName();

	/**
	 * Used as a stack: the first element is the queue built by startPlayback and the last is the
	 * one advance reads from. popPlaylist never removes the first.
	 */
	public Vector<PlaylistQueue> playlists = new Vector<>();
	/**
	 * Holds two players once onCreateView has run; showSlotItem rotates the order so the player
	 * shown next sits at the front.
	 */
	public Vector<ItemPlayer> slots = new Vector<>();
	public ItemPlayer activeSlot;
	public FrameLayout boxLayout;
	public FrameLayout frameContainer;
	public PlaylistQueue currentPlaylist;

	/**
	 * All timers share this handler, so cancelTimers drops any pending advance, retry or error
	 * callback at once.
	 */
	public Handler handler = new Handler();
	/**
	 * Set by onCreateView and cleared by onStart, so only the first start after a new view builds
	 * the playlists.
	 */
	public boolean freshView = false;

	public String mode = "";
	public String item = "";
	public ItemPlayer standbySlot;
	public boolean isRoot = false;


	/**
	 * While true, advance does nothing, which stops timers and completion callbacks from moving
	 * past the item under an overlay.
	 */
	public boolean paused = false;
	public int position = 0;
	/**
	 * startTime is set when scheduleTimer arms and pauseTime when playback pauses; resumePlayback
	 * subtracts one from the other and takes the result from remainingMillis.
	 */
	public long pauseTime = 0;
	public long startTime = 0;
	public long remainingMillis = 0;


	public PlayerFragment(ManagedFragment fragment) {
		super(fragment);
	}

	/**
	 * Compares epoch seconds with inclusive bounds, and a dateStop of -1 leaves the range
	 * open-ended.
	 */
	public final boolean isWithinDateRange(ActionItem actionItem, long currentTimestamp) {
		return currentTimestamp >= actionItem.dateStart &&
				(actionItem.dateStop == -1 || currentTimestamp <= actionItem.dateStop);
	}

	/**
	 * Works in seconds since local midnight, where -1 as timeStop means no end; for example
	 * 14:30:05 is 52205.
	 */
	public final boolean isWithinTimeRange(ActionItem actionItem, long currentSecondsOfDay) {
		return currentSecondsOfDay >= actionItem.timeStart &&
				(actionItem.timeStop == -1 || currentSecondsOfDay <= actionItem.timeStop);
	}

	public final boolean isScheduledNow(ActionItem actionItem) {
		Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);
		int second = calendar.get(Calendar.SECOND);
		// Calendar numbers Sunday as 1, so day runs from 0 for Sunday to 6 for Saturday and picks
		// one bit of the weekly mask.
		int day = calendar.get(Calendar.DAY_OF_WEEK) - 1;

		long currentTimestamp = calendar.getTimeInMillis() / 1000L;
		long currentSecondsOfDay = hour * 3600 + minute * 60 + second;

		if (!isWithinDateRange(actionItem, currentTimestamp)) return false;
		if (!isWithinTimeRange(actionItem, currentSecondsOfDay)) return false;

		// Weekly items also need today's bit set in interval: on a Monday day is 1, so the item
		// plays only if interval has the bit of value 2 set.
		if (getStringSafe(R.string.key_mode_weekly).equals(actionItem.frequency)) {
			return (((actionItem.interval) & (1 << day)) == 1 << day);
		}
		return true;
	}

	/**
	 * Like isScheduledNow but with no weekday test. With useLargerZone the item counts only in the
	 * first 300 seconds after timeStart, for example 36000 to 36299 for a 10:00 start, and never
	 * after timeStop.
	 */
	public final boolean isWithinWindow(ActionItem actionItem, boolean useLargerZone) {
		Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);
		int second = calendar.get(Calendar.SECOND);

		long currentTimestamp = calendar.getTimeInMillis() / 1000L;
		long currentSecondsOfDay = hour * 3600 + minute * 60 + second;

		if (!isWithinDateRange(actionItem, currentTimestamp)) return false;

		if (useLargerZone) {
			if (currentSecondsOfDay >= actionItem.timeStart
					&& (currentSecondsOfDay < (actionItem.timeStart + (60 * 5))
					&& (actionItem.timeStop == -1 || currentSecondsOfDay <= actionItem.timeStop))) {
				return true;
			}
		} else {
			if (currentSecondsOfDay >= actionItem.timeStart
					&& (actionItem.timeStop == -1 || currentSecondsOfDay <= actionItem.timeStop)) {
				return true;
			}
		}

		return false;
	}

	public final void cancelTimers() {
		handler.removeCallbacksAndMessages(null);
	}

	public void updateBackground() {
		PlayerHelper.applyBackground(resolveContext(), frameContainer);
	}

	/**
	 * Fills in default durations before arming the timer. A video with no positive duration gets
	 * no timer and moves on through onCompleted; a website in content or action mode defaults to
	 * 300 seconds; an image defaults to the stored image time.
	 */
	public final void scheduleItem(ActionItem actionItem) {
		if (actionItem.target != null && (actionItem.target instanceof ContentItem)) {
			ContentItem item = (ContentItem) actionItem.target;
			if (item.isVideo()) {
				if (actionItem.duration <= 0) {
					cancelTimers();
					return;
				}
			} else if (item.isWebsite()) {
				if (getStringSafe(R.string.key_content).equals(mode) || getStringSafe(R.string.key_action).equals(mode)) {
					actionItem.duration = (actionItem.duration == 0) ? 300 : actionItem.duration;
				}
			} else if (item.isImage()) {
				actionItem.duration = (actionItem.duration == 0) ? PreferenceStore.getImageTime(resolveContext()) : actionItem.duration;
			}
		}
		scheduleTimer(actionItem.duration);
	}

	/**
	 * Negative seconds leave the item on screen until something else moves playback on. Zero falls
	 * back to the stored image time with a floor of 10, so a stored 4 becomes 10 and the timer
	 * fires after 10000 ms.
	 */
	public final void scheduleTimer(int seconds) {
		cancelTimers();

		if (seconds < 0) {
			remainingMillis = 0;
			return;
		}

		if (seconds == 0) {
			seconds = PreferenceStore.getImageTime(resolveContext());
			if (seconds < 10)
				seconds = 10;
		}

		remainingMillis = seconds * 1000;
		pauseTime = 0;
		startTime = System.currentTimeMillis();

		// Posting this makes run clear the times and call advance when the item's time is up.
		handler.postDelayed(this, remainingMillis);
	}

	/**
	 * Returns an enter and exit animation pair, or null when the item has no transition or is a
	 * video. Short names map to a pair of keys and any other text is read as a comma-separated
	 * pair; a single name gives an enter animation with no exit.
	 */
	public final Animation[] buildAnimations(final ActionItem action) {
		if (TextUtils.isEmpty(action.transition) || ((action.target != null && (action.target instanceof ContentItem) && ((ContentItem) action.target).isVideo()))) {
			return null;
		}

		String transitionDefinition;
		switch (action.transition) {
			case "fade":
				transitionDefinition = "fade_in,fade_out";
				break;
			case "zoom":
				transitionDefinition = "zoom_in,zoom_out";
				break;
			case "slide lt":
				transitionDefinition = "slide_in_right,slide_out_left";
				break;
			case "slide rt":
				transitionDefinition = "slide_in_left,slide_out_right";
				break;
			case "push dn":
				transitionDefinition = "push_in_top,push_out_bottom";
				break;
			case "push up":
				transitionDefinition = "push_in_bottom,push_out_top";
				break;
			default:
				transitionDefinition = action.transition;
				break;
		}

		String[] parts = transitionDefinition.split(",");

		if (parts.length == 1) {
			return new Animation[]{loadAnimation(parts[0].trim()), null};
		} else if (parts.length >= 2) {
			return new Animation[]{
					loadAnimation(parts[0].trim()),
					loadAnimation(parts[1].trim())
			};
		}

		return null;
	}

	/**
	 * Matches by prefix against the key strings in this order, so the first key the name starts
	 * with wins. A null or unmatched name gives null, and the slot then switches without
	 * animation.
	 */
	public final Animation loadAnimation(String name) {
		if (name != null && name.startsWith(getStringSafe(R.string.key_fade_in))) {
			return AnimationUtils.loadAnimation(resolveContext(), R.anim.fade_in);
		}
		if (name != null && name.startsWith(getStringSafe(R.string.key_fade_out))) {
			return AnimationUtils.loadAnimation(resolveContext(), R.anim.fade_out);
		}
		if (name != null && name.startsWith(getStringSafe(R.string.key_zoom_in))) {
			return AnimationUtils.loadAnimation(resolveContext(), R.anim.zoom_in);
		}
		if (name != null && name.startsWith(getStringSafe(R.string.key_zoom_out))) {
			return AnimationUtils.loadAnimation(resolveContext(), R.anim.zoom_out);
		}
		if (name != null && name.startsWith(getStringSafe(R.string.key_slide_in_right))) {
			return AnimationUtils.loadAnimation(resolveContext(), R.anim.slide_in_right);
		}
		if (name != null && name.startsWith(getStringSafe(R.string.key_slide_out_left))) {
			return AnimationUtils.loadAnimation(resolveContext(), R.anim.slide_out_left);
		}
		if (name != null && name.startsWith(getStringSafe(R.string.key_slide_in_left))) {
			return AnimationUtils.loadAnimation(resolveContext(), R.anim.slide_in_left);
		}
		if (name != null && name.startsWith(getStringSafe(R.string.key_slide_out_right))) {
			return AnimationUtils.loadAnimation(resolveContext(), R.anim.slide_out_right);
		}
		if (name != null && name.startsWith(getStringSafe(R.string.key_push_in_top))) {
			return AnimationUtils.loadAnimation(resolveContext(), R.anim.push_in_top);
		}
		if (name != null && name.startsWith(getStringSafe(R.string.key_push_out_bottom))) {
			return AnimationUtils.loadAnimation(resolveContext(), R.anim.push_out_bottom);
		}
		if (name != null && name.startsWith(getStringSafe(R.string.key_push_in_bottom))) {
			return AnimationUtils.loadAnimation(resolveContext(), R.anim.push_in_bottom);
		}
		if (name != null && name.startsWith(getStringSafe(R.string.key_push_out_top))) {
			return AnimationUtils.loadAnimation(resolveContext(), R.anim.push_out_top);
		}
		return null;
	}

	/**
	 * checkScheduledItems later compares the stamped and saved played time. On a root player the
	 * overlay added here triggers onFragmentShown, which pauses playback until the overlay is
	 * removed.
	 */
	public final void dispatchItem(ActionItem action) {
		synchronized (slots) {
			action.played = System.currentTimeMillis();
			action.update();

			ScreenFragment dialog = ScreenFragment.newRootItem(resolveContext(), false, getStringSafe(R.string.key_action), action.hash);
			this.fragment.navigator.addFragment(dialog);
		}
	}

	/**
	 * Calls run after 5 seconds, so an item that is missing or not scheduled now is tried again
	 * through advance.
	 */
	public final void scheduleRetry() {
		cancelTimers();
		handler.postDelayed(this, 5 * 1000);
	}

	/**
	 * Rebuilds the stack from scratch, holding only the root queue for mode and item.
	 */
	public final void startPlayback() {
		playlists.clear();

		//type is mode for top level start point
		PlaylistQueue playlistQueue = new PlaylistQueue(getHostActivity(), mode, item);
		playlistQueue.load();
		playlists.add(playlistQueue);
		currentPlaylist = playlistQueue;
		this.position = 0;

		// An empty queue with deferred items does nothing here and waits for checkScheduledItems
		// to dispatch them. Without deferred items, a root player reports that media is
		// unavailable, and a nested one pops, which with a single queue navigates back.
		if (!currentPlaylist.hasItems()) {
			if (!currentPlaylist.hasDeferredItems()) {
				stopAll();
				if (isRoot) {
					EventMessage.post(new EventMessage(203, getStringSafe(R.string.media_not_available), getStringSafe(R.string.blank)));
				} else {
					popPlaylist();
				}
			}
		} else {
			advance();
		}
	}

	/**
	 * Each call takes at most one item from the top queue. Every path ends in a slot play, a push
	 * or pop that advances again, or a 5 second retry.
	 */
	public final void advance() {
		if (paused)
			return;

		if (currentPlaylist.next()) {
			ActionItem actionItem = currentPlaylist.current();
			if (actionItem != null) {
				// Items inside a schedule container play only while isScheduledNow holds;
				// otherwise a retry runs advance again five seconds later.
				if (context.getString(R.string.key_schedule).equals(actionItem.container)) {
					if (isScheduledNow(actionItem)) {
						if (getStringSafe(R.string.key_playlist).equals(actionItem.type)) {
							pushPlaylist(actionItem);
						} else {
							showSlotItem(actionItem);
						}
					} else {
						scheduleRetry();
					}
				} else if (context.getString(R.string.key_playlist).equals(actionItem.type)) {
					pushPlaylist(actionItem);
				} else {
					showSlotItem(actionItem);
				}
			} else {
				scheduleRetry();
			}
		} else {
			popPlaylist();
		}
	}

	/**
	 * Records when the pause began so resumePlayback can work out the time left, then pauses the
	 * active slot.
	 */
	public final void pausePlayback() {
		paused = true;
		cancelTimers();
		pauseTime = System.currentTimeMillis();
		activeSlot.pause();
	}

	/**
	 * When only the root queue is left, a root player loops by reloading it and a nested player
	 * leaves through the navigator. Otherwise the parent queue carries on.
	 */
	public final void popPlaylist() {
		if (playlists.size() == 1) {
			if (isRoot) {
				reloadPlaylist();
			} else {
				this.fragment.navigator.goBack();
			}
		} else {
			playlists.removeElement(playlists.lastElement());//remove top
			currentPlaylist = playlists.lastElement();//pick new top
			advance();
		}
	}

	/**
	 * A nested queue with no items is not pushed, so advance just moves on within the current
	 * queue.
	 */
	public final void pushPlaylist(ActionItem actionItem) {
		PlaylistQueue playlistQueue = new PlaylistQueue(getHostActivity(), actionItem.type, actionItem.item);
		playlistQueue.load();
		if (playlistQueue.hasItems()) {
			playlists.add(playlistQueue);
			currentPlaylist = playlistQueue;
		}
		advance();
	}

	public final void restart() {
		cancelTimers();
		updateBackground();
		startPlayback();
	}

	/**
	 * When called from popPlaylist the current queue is the only one, so a root player starts its
	 * playlist over each time it runs out.
	 */
	public final void reloadPlaylist() {
		cancelTimers();
		updateBackground();
		currentPlaylist.reset();
		advance();
	}

	/**
	 * Videos keep their own position and finish through onCompleted, so only timed items rearm a
	 * timer.
	 */
	public final void resumePlayback() {
		cancelTimers();
		activeSlot.resume();
		if (activeSlot.isVideoItem()) {
			paused = false;
			return;
		}
		// For example, a 30000 ms timer started at t and paused at t plus 12000 leaves 18000 ms,
		// so 18 seconds are scheduled. Fractions are truncated, and when nothing is left advance
		// runs at once.
		long elapsedWhilePaused = pauseTime - startTime;
		long remainingMillis = this.remainingMillis - elapsedWhilePaused;
		int remainingSeconds = (int) (remainingMillis / 1000);
		paused = false;
		if (remainingSeconds > 0) {
			scheduleTimer(remainingSeconds);
		} else {
			advance();
		}
	}

	/**
	 * Only a root player that is running checks. It reads the deferred items of the first queue,
	 * the one startPlayback built.
	 */
	public final void checkScheduledItems() {
		if (!isRoot || paused || playlists.size() == 0) {
			return;
		}
		PlaylistQueue deferments = playlists.firstElement();
		if (!deferments.hasDeferredItems()) {
			return;
		}
		if (position >= 0 && position < deferments.deferredItems.size()) {
			position += 1;
		} else {
			position = 0;
		}
		ActionItem actionItem;
		// Dispatches at most one item per call, the first in list order that qualifies, and
		// returns right after.
		for (int i = 0; i < deferments.deferredItems.size(); i++) {
			actionItem = deferments.deferredItems.get(i);

			// Once items fire only in the first five minutes after timeStart, and only if they
			// were never played.
			if (getStringSafe(R.string.key_mode_once).equals(actionItem.frequency)) {
				if (isWithinWindow(actionItem, true)) {
					if (actionItem.played == 0) {
						dispatchItem(actionItem);
						return;
					}
				}
			} else if (getStringSafe(R.string.key_mode_custom).equals(actionItem.frequency)) {
				if (isWithinWindow(actionItem, false)) {
					// Custom intervals are in seconds with a floor of 60, so an interval of 30
					// still waits 60000 ms after the last play.
					long interval = actionItem.interval < 60 ? 60 : actionItem.interval;
					long now = System.currentTimeMillis();
					boolean modeEnabled = actionItem.played == 0 || (now - actionItem.played) >= interval * 1000;
					if (modeEnabled) {
						dispatchItem(actionItem);
						return;
					}
				}
			} else if (getStringSafe(R.string.key_mode_hourly).equals(actionItem.frequency)) {
				if (isWithinWindow(actionItem, false)) {
					long now = System.currentTimeMillis();
					// Hourly items repeat inside their window once 3600000 ms have passed since
					// the last play.
					boolean modeEnabled = actionItem.played == 0 || ((now - actionItem.played >= (60 * 60 * 1000)));
					if (modeEnabled) {
						dispatchItem(actionItem);
						return;
					}
				}
			}
		}
	}


	/**
	 * Resolves the item's target from its hash, then swaps slots. Plugins in plugin or action mode
	 * get duration -1, so scheduleTimer arms no timer and the plugin stays on screen.
	 */
	public final void showSlotItem(ActionItem actionItem) {
		if (getStringSafe(R.string.key_content).equals(actionItem.type)) {
			actionItem.target = PlayerHelper.loadContent(context, actionItem.item);
		} else if (getStringSafe(R.string.key_plugin).equals(actionItem.type)) {
			actionItem.target = PluginRecord.findByHash(actionItem.item);
			if (getStringSafe(R.string.key_plugin).equals(mode) || getStringSafe(R.string.key_action).equals(mode))
				actionItem.duration = -1;
		}
		synchronized (slots) {
			// With slots [A, B] this picks A to enter and B to exit and leaves [B, A], so the next
			// call picks B to enter.
			activeSlot = slots.firstElement();
			activeSlot.tag = "enter";
			slots.remove(activeSlot);
			standbySlot = slots.firstElement();
			standbySlot.tag = "exit";
			slots.add(activeSlot);
			activeSlot.play(actionItem);
		}
	}

	@Override
	public void onFragmentRemoved(Fragment fragment) {
		resumePlayback();
	}

	/**
	 * Stops both slots as well as every pending timer.
	 */
	public void stopAll() {
		for (int i = 0; i < slots.size(); i++)
			slots.get(i).stopAll();
		cancelTimers();
	}

	/**
	 * After a failed item, waits 10 seconds and then runs the same transition and timer as a ready
	 * item, so playback still moves on.
	 */
	@Override
	public void onError(final ActionItem actionItem) {
		cancelTimers();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				applyTransition(actionItem);
			}
		}, 10000);
	}

	/**
	 * Brings the active frame to the front before animating, so the entering item draws over the
	 * exiting one.
	 */
	public final void applyTransition(final ActionItem actionItem) {
		Animation[] animations = buildAnimations(actionItem);

		boxLayout.bringChildToFront(activeSlot.getFrame());
		boxLayout.requestLayout();
		boxLayout.invalidate();

		// Without an enter animation the timer is armed at once. With one, it is armed only when
		// the animation ends, so the item's duration counts from the end of the transition.
		if (animations == null || animations.length < 1 || animations[0] == null) {
			activeSlot.setAlpha(1.0f);
			scheduleItem(actionItem);
		} else {
			activeSlot.setAlpha(1.0f);

			animations[0].setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					activeSlot.setAlpha(1.0f);
					scheduleItem(actionItem);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}
			});
			activeSlot.playAnimation(animations[0]);
		}

		// The exiting slot is hidden and reset, at once when there is no exit animation or when
		// that animation ends.
		if (animations == null || animations.length < 2 || animations[1] == null) {
			standbySlot.setAlpha(0.0f);
			standbySlot.reset();
		} else {
			animations[1].setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					standbySlot.setAlpha(0.0f);
					standbySlot.reset();
				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}
			});
			standbySlot.playAnimation(animations[1]);
		}
	}

	@Override
	public void onStarted() {

	}

	@Override
	public void onStopped() {
		cancelTimers();
	}

	/**
	 * A slot reports a finished item here; this is how a video with no timer moves on to the next
	 * item.
	 */
	@Override
	public void onCompleted() {
		advance();
	}

	@Override
	public void onFragmentReplaced(Fragment fragment) {
	}

	/**
	 * Another fragment shown over the player pauses it, and onFragmentRemoved resumes it.
	 */
	@Override
	public void onFragmentShown(Fragment fragment) {
		pausePlayback();
	}

	@Override
	public void onItemReady(final ActionItem actionItem) {

		// Clears any pending retry first so it cannot advance past the item that just became
		// ready, then posts the transition to the handler.
		cancelTimers();

		handler.post(new Runnable() {

			@Override
			public void run() {
				applyTransition(actionItem);
			}
		});
	}

	@Override
	public void onFailed() {
		scheduleRetry();
	}

	@Override
	public void setContext(Context context) {
		super.setContext(context);
		// Subscribes to events once a context is set. The subscription is removed in onDetach.
		register();
	}

	/**
	 * Reads root, mode and item from the arguments. A root player also listens to the navigator,
	 * and onDestroy removes that listener.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle args = fragment.getArguments();
		if (args != null) {
			this.isRoot = args.getBoolean(context.getString(R.string.key_root), false);
			this.mode = args.getString(context.getString(R.string.key_mode));
			this.item = args.getString(context.getString(R.string.key_item));
		}

		if (this.isRoot) {
			fragment.navigator.addListener(this);
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();

		cancelTimers();
		unregister();
	}

	/**
	 * Delivered on the main thread; code 210 is the only path in this class that runs
	 * checkScheduledItems.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(EventMessage message) {
		switch (message.code) {
			case 212:
				stopAll();
				break;
			case 210:
				checkScheduledItems();
				break;
			case 211:
				updateBackground();
				break;
			default:
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.fragment_player, container, false);
		frameContainer = v.findViewById(R.id.layoutFrame);
		boxLayout = v.findViewById(R.id.layoutBox);
		//slots
		ItemPlayer slot1 = new ItemPlayer(fragment, v.findViewById(R.id.layoutFrame1), getStringSafe(R.string.key_first), this);
		ItemPlayer slot2 = new ItemPlayer(fragment, v.findViewById(R.id.layoutFrame2), getStringSafe(R.string.key_second), this);
		slots.add(slot1);
		slots.add(slot2);
		// Marks the view as fresh so the next onStart builds the playlists; a root player also
		// applies the stored volume.
		freshView = true;

		if (this.isRoot) {
			PlayerHelper.applyVolume(resolveContext());
		}

		return v;
	}

	/**
	 * Runs from the handler when an item's time is up or a retry is due. Clearing both times
	 * before advance records that no timer is armed.
	 */
	@Override
	public void run() {
		startTime = 0;
		pauseTime = 0;
		this.advance();

	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (this.isRoot) {
			this.fragment.navigator.removeListener(this);
		}
	}

	/**
	 * Runs after onCreateView. Returning to an existing view only advances, which does nothing
	 * while paused.
	 */
	@Override
	public void onStart() {
		super.onStart();

		updateBackground();

		// the first start builds the playlists, later ones continue playback
		if (freshView) {
			freshView = false;
			restart();
		} else {
			advance();
		}
	}
}
