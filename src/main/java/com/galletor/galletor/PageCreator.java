/*
 * Shows a presentation one page at a time by using two FrameLayouts in turn: one holds the page on
 * screen, and the other is built off-screen with the next page. Each call to ShowPage either
 * builds and shows the current page directly, or shows the page that is already built through
 * PageAnimations or SwapPages. SwapPages tears down the old page, swaps the roles of the layouts,
 * starts the queued video source and calls PrepareNextPage to build the following page. All shared
 * state sits on the one instance returned by get(): the page index, the placed element lists, the
 * handler lists and the pending video view and source. Triggered pages and interactive playlists
 * use the same build-then-swap path; an interactive playlist replaces Presentation Pages for a
 * while and keeps the index to resume from.
 */
package com.galletor.galletor;

import android.content.Context;
import android.graphics.ColorFilter;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.extractor.mp4.Mp4Extractor;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.util.EventLogger;
import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.video.VideoRendererEventListener;
import com.sprylab.android.widget.TextureVideoView;
import com.galletor.galletor.models.GlobalVars;
import com.galletor.galletor.models.Page;
import com.galletor.galletor.models.PageElementValue;
import com.galletor.galletor.models.Videowall;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Single shared instance, created eagerly; every static method reaches its state through get().
 */
public class PageCreator 
{
	/**
	 * Index into Presentation Pages of the page to build next. SwapPages increments it on each
	 * swap, and ShowPage and PrepareNextPage wrap it to 0 once it reaches the list size.
	 */
	public int CurrentPageIndex = 0;
	/**
	 * Elements placed on the shown layout; SwapPages appends NextPlacedElements here and clears
	 * that list.
	 */
	public List<Element>CurrentPlacedElements = new ArrayList<Element>();
	public List<Element>NextPlacedElements = new ArrayList<Element>();
	public List<Timers.DateTimeObject> CurrentPlacedDateTimeObjects = new ArrayList<Timers.DateTimeObject>();
	/**
	 * An empty value makes ShowPage call SwapPages directly; otherwise the switch goes through
	 * PageAnimations.
	 */
	public String CurrentPageTransitionEffect = ""; // Next animation to show
	/**
	 * Starts on MainActivity.CurrentPage; SwapPages moves this and NextPageToShow between
	 * MainActivity.CurrentPage and MainActivity.NextPage.
	 */
	public FrameLayout CurrentShownPage = MainActivity.CurrentPage;
	public FrameLayout NextPageToShow = MainActivity.NextPage;
	/**
	 * Handlers of the shown elements; SwapElementHandlers cancels them and promotes
	 * NextElementHandlers in their place.
	 */
	public List<Handler> CurrentElementHandlers = new ArrayList<Handler>();
	public List<Handler> NextElementHandlers = new ArrayList<Handler>();
	/**
	 * Set while an event-driven playlist replaces Presentation Pages; PrepareNextPage clears it
	 * once that playlist runs past its last page.
	 */
	public boolean CurrentlyPlayingInteractive = false;
	public List<Page> OriginalPages = new ArrayList<Page>();
	/**
	 * CurrentPageIndex saved when an interactive playlist starts; PrepareNextPage restores it,
	 * together with OriginalPages, when the playlist ends.
	 */
	public int OriginalPageIndex = 0;
	/**
	 * Copied from the playlist's AllowInteruption; while false, ShowInteractivePlaylist refuses
	 * another playlist.
	 */
	public boolean AllowInteractiveInteruption = true;
	public static boolean hasPowerBiPage = false;
	public Template OriginalMasterPage;

	//object arrays to save meetingroom buttons
	public HashMap<String, View> meetingRoomButtons = new HashMap<>();
	public HashMap<Integer, View> elementVisibilityHashMap = new HashMap<>();
	public HashMap<View, ColorFilter> elementBackgroundColorHashMap = new HashMap<>();
	//list of help elements (youtube boxes etc)
	public List<View> helpElementList = new ArrayList<>();
	//booleans for help element state, if they have been clicked or should be removed with the next page
	public boolean removeHelpElementsByTouch = false;
	public boolean helpElementsVisible = false;

	/**
	 * swapExoPlayerSources reads and nulls this before attaching it, and
	 * RemoveElementsFromNextPage nulls it when it stops the player.
	 */
	static View NextExoPlayerView = null; // The view the exoplayer video is getting draw to, will be set to null to know if a new exoplayer instance should be created
	static View NextExoPlayerSecondView = null;
	/**
	 * swapExoPlayerSources does nothing while this is null, and resets it after it has been
	 * consumed.
	 */
	public MediaSource NextExoplayerSource = null; // The source is set when exoplayer media elements are created
	public MediaSource NextExoplayerSecondSource = null;
	/**
	 * Start and end offsets in seconds for the queued video. A positive endSecond makes the page
	 * last endSecond minus startSecond seconds.
	 */
	public int startSecond;
	public int endSecond;
	/**
	 * When true, swapExoPlayerSources sets no page timer from the video duration and does no start
	 * seek.
	 */
	public boolean mpIsStream;
	public PlaylistElement pllElement; // Save playlistelement to get access to PlaylistElement.StartShowPageTimer()

	/**
	 * ExoPlayer plays the page video. ExoPlayer2 is a muted second player that is started when the
	 * first one becomes ready.
	 */
	public SimpleExoPlayer ExoPlayer = null;
	public SimpleExoPlayer ExoPlayer2 = null;
	/**
	 * Kept so that the listener of the previous page can be removed before a new one is added.
	 */
	private Player.EventListener ExoPlayerListener = null;

	public boolean ProductOverlayIsShown = false;
	public boolean IncidentOverlayIsShown = false;
	public boolean MeetingRoomOverlayIsShown = false;

	public Date LastTimeLineTouch = new Date();
	public boolean TimeLinePausedShowingPage = false;

	public static Map<String, WebView> PowerBIWebViews = new HashMap<String, WebView>();

	public static Map<String, Date> PowerBiWebViewRefreshTimes = new HashMap<>();

	//boolean to show a black first page once when the videowall is enabled
	private static boolean shouldRestartVideowallFirstPage = true;

	/**
	 * Returns the eager singleton; the static initializer runs before any call can reach this, so
	 * it is never null.
	 */
	public static PageCreator get() 
	{
		return instance;
	}
	private static final PageCreator instance = new PageCreator();

	/* Called to trigger the drawing of the pages view */
	public static void ShowPage(final Context ctx)
	{
		// Pending new pages are adopted here. They are taken at once when nothing is loaded yet,
		// or when the index has passed the end of the current list, for example index 3 with 3
		// pages. A single new page switches video looping on.
		if (Presentation.get().NewPages.size() > 0)
		{
			if (Presentation.get().NewPages.size() == 1)
			{
				ElementCreator.loopVideoEndlessly = true;
			}
			else
			{
				ElementCreator.loopVideoEndlessly = false;
			}

			if (Presentation.get().Pages.size() == 0)
			{
				Presentation.get().Pages.addAll(Presentation.get().NewPages);
				Presentation.get().NewPages.clear();
			}
			if(get().CurrentPageIndex >= Presentation.get().Pages.size())
			{
				//Switch to new presentation
				Presentation.get().Pages.clear();
				Presentation.get().Pages.addAll(Presentation.get().NewPages);
				Presentation.get().NewPages.clear();
			}
		}


		// Children in the next layout mean PrepareNextPage has already built a page, so this
		// branch only has to reveal it. An empty layout means nothing is built yet, as on the
		// first run, and the else branch builds the current page directly.
		if(get().NextPageToShow.getChildCount() > 0)
		{
			// Check if there are pages in the presentation object
			if(Presentation.get().Pages.size() > 0) 
			{ 
				if (get().CurrentPageIndex >= Presentation.get().Pages.size())
				{
					get().CurrentPageIndex = 0;
				}

				// Cleanup runs only when the loop starts again at index 0.
				if (get().CurrentPageIndex == 0 && com.galletor.galletor.models.Player.get().FilesCurrentlyUsed.size() > 0) // Clean up files which are no longer used in current presentation
				{
					FileSync.CleanupFiles(); 
				}

				try
				{
					// Same index that PrepareNextPage built from. When new pages were pending, the
					// switch above plus the wrap to 0 makes Pages[0] the former NewPages[0], which
					// is the very page PrepareNextPage built.
					final Page page = Presentation.get().Pages.get(get().CurrentPageIndex);

					// Convert the page duration from seconds to milliseconds
					Timers.CurrentPageDuration = Math.round(page.Duration * 1000);

					get().NextPageToShow.setVisibility(View.VISIBLE);	

					// The effect stored by the previous call decides whether this page arrives
					// animated. Both branches then store this page's TransitionEffectToNext for
					// the next call.
					if (!get().CurrentPageTransitionEffect.isEmpty())
					{
						Masterpage.hideMasterpageElements(page);
						PageAnimations.CreatePageAnimation(ctx, page, get().CurrentPageTransitionEffect);
					}
					else 
					{
						get().CurrentPageTransitionEffect = page.TransitionEffectToNext;
						SwapPages(ctx, page, false);
					}
					
					get().CurrentPageTransitionEffect = page.TransitionEffectToNext;
					ProofOfPlay.Log(ctx, page);
				}
				catch(Exception ex)
				{
					// The error is only logged; no retry timer is started here.
					Log.e("TEOSLOGGING", "ShowPage error: " + ex.getMessage());
				}
			}
			else 
			{
				Helper.ShowMessageBox("No pages to display");
				// Tries again after 10 seconds.
				Timers.StartShowPageTimer(ctx, 10.0F);
			}
		}
		else 
		{
			if (Presentation.get().Pages.size() > 0) 
			{
				// The loading message is hidden once the presentation is loaded.
				if (GlobalVars.get().PresentationLoaded && MainActivity.MainMessageLayout.getVisibility() == View.VISIBLE)
				{
					Helper.HideMessageBox();
				}
				if (get().CurrentPageIndex >= Presentation.get().Pages.size())
				{
					get().CurrentPageIndex = 0;
				}
				if (get().CurrentPageIndex == 0 && com.galletor.galletor.models.Player.get().FilesCurrentlyUsed.size() > 0) 
				{
					FileSync.CleanupFiles(); 
				}
				Page page = Presentation.get().Pages.get(get().CurrentPageIndex);

				// Override Timers.StartShowPageTimer() to show black screen for 5 seconds at start when videowall is enabled
				get().CurrentPageTransitionEffect = page.TransitionEffectToNext;
				// Runs only on the first showing, since the flag is static. A black page fills 5
				// seconds, and because the index is not incremented, PrepareNextPage then builds
				// the real first page as the next one.
				if (Videowall.get().Enabled && shouldRestartVideowallFirstPage) {
					Timers.StartShowPageTimer(ctx, 5.0F);
					shouldRestartVideowallFirstPage = false;
					createPageElements(ctx, PageData.blackPage(), 0, false);
					swapExoPlayerSources(ctx); // Swap the exoplayer sources so each consequential page can be loaded asynchronously
				}
				else {
					// Normal start: the page is built straight onto the shown layout at z-index 0,
					// and the index moves on so PrepareNextPage builds the following page.
					Timers.StartShowPageTimer(ctx, page.Duration);
					createPageElements(ctx, page, 0, false);
					swapExoPlayerSources(ctx); // Swap the exoplayer sources so each consequential page can be loaded asynchronously
					get().CurrentPageIndex++; // Increment the page index so PrepareNextPage method will do its thing for updating animations and start loading the next page(elements)
				}
				PrepareNextPage(ctx);
				Masterpage.hideMasterpageElements(page);
			
				ProofOfPlay.Log(ctx, page);
			}
			else 
			{
				// Before the first full start, resources are reloaded and the loading message is
				// shown; in both branches ShowPage is tried again after 10 seconds.
				if(!GlobalVars.get().FirstTimeStarted)
				{
					Helper.ShowMessageBox(Translator.GetTranslation("Loading files, please wait") + "...");
					MainActivity.activityRef.get().reloadResources();
				}
				else
				{
					Helper.ShowMessageBox("No pages to display");
				}
				Timers.StartShowPageTimer(ctx, 10.0F);
			}
		}
	}
	
	/**
	 * Builds the main player lazily and only once. Buffers are 5 s minimum and 300 s maximum, and
	 * 5 s must be buffered before playback starts or resumes after a rebuffer. Extension renderers
	 * are preferred, and MP4 edit lists are ignored.
	 */
	public static void CreateExoPlayerIfNeeded() 
	{
		if(get().ExoPlayer == null) 
		{
			DefaultTrackSelector trackSelector = new DefaultTrackSelector(ApplicationExt.getAppContext());
			trackSelector.setParameters(trackSelector.getParameters().buildUpon().build());
			DefaultLoadControl loadControl = new DefaultLoadControl.Builder().setBufferDurationsMs(5000, 300000, 5000, 5000).build();
			DefaultRenderersFactory rendererFactory = new DefaultRenderersFactory(ApplicationExt.getAppContext()).setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER);
			DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();
			extractorsFactory.setMp4ExtractorFlags(Mp4Extractor.FLAG_WORKAROUND_IGNORE_EDIT_LISTS);
			get().ExoPlayer = new SimpleExoPlayer.Builder(ApplicationExt.getAppContext(), rendererFactory, extractorsFactory).setTrackSelector(trackSelector).setLoadControl(loadControl).build();
			get().ExoPlayer.addAnalyticsListener(new EventLogger(null));
			VideoListener videoListener = new VideoListener();
			get().ExoPlayer.addAnalyticsListener(new AnalyticsListener() { @Override public void onDroppedVideoFrames(EventTime eventTime, int count, long elapsedMs) { videoListener.onDroppedFrames(count, elapsedMs); } });
			printAvailableDecoder();
		}
	}

	/**
	 * Only onDroppedFrames is used: it logs the count and seeks the main player to its current
	 * position.
	 */
	static class VideoListener implements VideoRendererEventListener
	{
		@Override
		public void onDroppedFrames(int count, long elapsedMs)
		{
			Log.e("EventLogger", "Dropped frames: " + count + ", time: " + elapsedMs);
			get().ExoPlayer.seekTo(get().ExoPlayer.getCurrentPosition());
		}
	}

	/**
	 * Logs every decoder and each MIME type it supports; encoders are skipped.
	 */
	private static void printAvailableDecoder() {
		int n = MediaCodecList.getCodecCount();
		for (int i = 0; i < n; i++) {
			MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);
			if (info.isEncoder()) {
				continue;
			}

			for (String type : info.getSupportedTypes()) {
				System.out.println("EventLogger: " + type + " decoder: " + info.getName());
			}
		}
	}

	/**
	 * Lazily builds the second player with the default load control, allowing non-seamless video
	 * adaptation.
	 */
	public static void CreateSecondExoPlayerIfNeeded() 
	{
		if (get().ExoPlayer2 == null) {
			DefaultTrackSelector trackSelector = new DefaultTrackSelector();
			trackSelector.setParameters(trackSelector.getParameters().buildUpon()
					.setAllowVideoNonSeamlessAdaptiveness(true)
					.build());
			DefaultLoadControl loadControl = new DefaultLoadControl();
			get().ExoPlayer2 = new SimpleExoPlayer.Builder(ApplicationExt.getAppContext()).setTrackSelector(trackSelector).setLoadControl(loadControl).build();

			for (int i = 0; i < get().ExoPlayer2.getRendererCount(); i++) {
				get().ExoPlayer2.getRendererType(i);
			}
		}
	}

	/**
	 * Attaches the view and source that were recorded while the next page was built to the main
	 * player, and starts it. Both view references are cleared first, so the next page build has to
	 * set new ones. For files with a known duration, this also sets the page timer: a 10–40 s
	 * segment gives 30, and a 95000 ms video gives 95.
	 */
	private static void swapExoPlayerSources(Context ctx)
	{
		// Only swap the sources while the application is in the foreground
		if(get().NextExoplayerSource != null && MainActivity.isInForeground)
		{
			final View FinalView = get().NextExoPlayerView;
			final View finalSecondView = NextExoPlayerSecondView;
			get().NextExoPlayerView = null;
			NextExoPlayerSecondView = null;

			if (FinalView != null) {
				CreateExoPlayerIfNeeded();
				if (FinalView instanceof TextureView) {
					get().ExoPlayer.setVideoTextureView((TextureView) FinalView);
				} else {
					get().ExoPlayer.setVideoSurfaceView((SurfaceView) FinalView);
				}
				get().ExoPlayer.setMediaSource(get().NextExoplayerSource);
				get().ExoPlayer.prepare();
				// Muted when the presentation mutes IPTV or when the app is in the background.
				if (!Presentation.get().MuteIptv && MainActivity.isInForeground) {
					get().ExoPlayer.setVolume(1.0f);
				} else {
					get().ExoPlayer.setVolume(0.0f);
				}
				// Removes the previous page's listener so it cannot start ExoPlayer2 for a page
				// that is gone.
				if (get().ExoPlayerListener != null) {
					get().ExoPlayer.removeListener(get().ExoPlayerListener);
					get().ExoPlayerListener = null;
				}
				if (!get().mpIsStream) {
					long videoDuration = get().ExoPlayer.getDuration();
					// Skipped while the duration is not known yet; the player then reports a
					// negative unset value.
					if (videoDuration > 0) {
						if (get().endSecond > 0) {
							if (get().pllElement != null) {
								get().pllElement.StartShowPageTimer(ctx, get().endSecond - get().startSecond);
							} else {
								Timers.StartShowPageTimer(ctx, get().endSecond - get().startSecond);
							}
						} else {
							if (get().pllElement != null) {
								get().pllElement.StartShowPageTimer(ctx, videoDuration / 1000);
							} else {
								Timers.StartShowPageTimer(ctx, videoDuration / 1000);
							}
						}
					}
					// Offsets are in seconds; the player seeks in milliseconds.
					if (get().startSecond > 0) {
						get().ExoPlayer.seekTo(get().startSecond * 1000);
					}
				}
				get().ExoPlayer.setPlayWhenReady(true);

				//Create second player for seamless replaying with looping
				CreateSecondExoPlayerIfNeeded();
				get().ExoPlayer2.setVolume(0.0f);
				// The second source is prepared paused. It starts when the main player reaches
				// READY or fails, and its view is attached 500 ms later.
				if (finalSecondView != null && get().NextExoplayerSecondSource != null) {
					get().ExoPlayer2.setMediaSource(get().NextExoplayerSecondSource);
					get().ExoPlayer2.prepare();
					get().ExoPlayer2.setPlayWhenReady(false);
					get().ExoPlayerListener = new Player.EventListener() {

						// Makes sure the delayed view attachment is scheduled only once for each
						// listener.
						private boolean hasView = false;

						private void setView() {
							if (hasView) {
								return;
							}
							hasView = true;
							Handler h = new Handler();
							final int delay = 500;
							h.postDelayed(new Runnable() {
								public void run() {
									if (finalSecondView instanceof SurfaceView) {
										get().ExoPlayer2.setVideoSurfaceView((SurfaceView) finalSecondView);
									} else {
										get().ExoPlayer2.setVideoTextureView((TextureView) finalSecondView);
									}
								}
							}, delay);
						}

						@Override
						public void onPlaybackStateChanged(int state) {
							if (state == Player.STATE_READY) {//ExoPlayer prepared
								get().ExoPlayer2.setPlayWhenReady(true);
								setView();
							}
						}

						@Override
						public void onPlayerError(ExoPlaybackException error) {
							get().ExoPlayer2.setPlayWhenReady(true);
							setView();
						}
					};
					get().ExoPlayer.addListener(get().ExoPlayerListener);
				}

				// Finally reset the next exoplayer sources so they can be set for the next page
				get().NextExoplayerSource = null;
				get().NextExoplayerSecondSource = null;
			}
		}
	}

	/**
	 * The order matters. The old page is removed first, which may keep a looping media element in
	 * NextPlacedElements. Handlers are swapped, the new layout is raised above the old one, the
	 * index moves on, and the placed-element lists move up. Then the layouts change roles, the
	 * queued video starts, animations play, the next page is built, and the page timer is set.
	 */
	public static void SwapPages(Context ctx, Page page, boolean scrollDownOffPage) 
	{
		if(page != null)
		{
			RemoveElementsFromCurrentPage();
			SwapElementHandlers();
			
			get().NextPageToShow.setVisibility(View.VISIBLE);
			get().NextPageToShow.invalidate();
			get().NextPageToShow.setTranslationZ(2);
			get().CurrentShownPage.setTranslationZ(1);
			
			get().CurrentPageIndex++;
			get().CurrentPlacedElements.addAll(get().NextPlacedElements);
			get().NextPlacedElements.clear();

			// A looping video or a lone Power BI page keeps the layouts as they are and moves the
			// children into the shown one, so the playing view is not disturbed. Otherwise
			// MainActivity.NextPage becomes the shown layout.
			if (MainActivity.NextPage.getChildCount() > 0) {
				removeOldHelpElements();
				if ((get().ExoPlayer != null && get().ExoPlayer.getRepeatMode() > 0) || hasOnlyOnePowerBiPage()) {
					//Do not swap pages if exoplayer will keep playing
					moveElementsToCurrentPage();
				} else {
					get().CurrentShownPage = MainActivity.NextPage;
					get().NextPageToShow = MainActivity.CurrentPage;
				}
			} else {
				removeOldHelpElements();
				get().CurrentShownPage = MainActivity.CurrentPage;
				get().NextPageToShow = MainActivity.NextPage;
			}

			// Start the next video in the background so it is loaded when swapping views
			swapExoPlayerSources(ctx);
			
			ElementAnimations.PlayAllElementAnimations(ctx);
			PrepareNextPage(ctx);

			if (get().ExoPlayer2 != null) {
				get().ExoPlayer2.setVolume(0.0f);
			}

			boolean usesPlayListDuration = false;
			// Looks only at direct children. A playlist element that holds a UsePlayListDuration
			// child stops the page timer, and YouTube playlist web views reload with start=1
			// appended.
			for (int i = 0; i < get().CurrentShownPage.getChildCount(); i++)
			{
				View element = get().CurrentShownPage.getChildAt(i);
				if (element != null) {
					if (element instanceof PlaylistElement)
					{
						PlaylistElement playlistElement = (PlaylistElement)element;
						for (int j = 0; j < playlistElement.getChildCount(); j++)
						{
							if (playlistElement.getChildAt(j) instanceof UsePlayListDuration)
							{
								usesPlayListDuration = true;
								break;
							}
						}
					}
					if (element instanceof WebView && element.getTag() == "youtubeplaylistelement") {
						Log.i("TEOSLOGGING", "New page with youtube playlist, start playing youtube videos");
						WebView w = (WebView) element;
						w.loadUrl(w.getUrl() + "&start=1");
					}
				}
			}
			
			if (usesPlayListDuration)
			{
				Timers.StopShowPageTimer();
			}
			else 
			{
				Timers.StartShowPageTimer(ctx, page.Duration);
			}
		}
		else 
		{
			// With no page there is nothing to swap in: the old page is cleared, the layouts
			// change roles and ShowPage tries again after 10 seconds.
			RemoveElementsFromCurrentPage();
			
			get().NextPageToShow.setVisibility(View.VISIBLE);
			get().NextPageToShow.invalidate();
			get().NextPageToShow.setTranslationZ(2);
			get().CurrentShownPage.setTranslationZ(1);
			Timers.StartShowPageTimer(ctx, 10.0F);
			
			get().CurrentPageIndex++;
			get().CurrentPlacedElements.addAll(get().NextPlacedElements);
			get().NextPlacedElements.clear();
			
			if (MainActivity.NextPage.getChildCount() > 0)
			{
				get().CurrentShownPage = MainActivity.NextPage;
				get().NextPageToShow = MainActivity.CurrentPage;
			}
			else 
			{
				get().CurrentShownPage = MainActivity.CurrentPage;
				get().NextPageToShow = MainActivity.NextPage;
			}
			
			PrepareNextPage(ctx);
		}
		Masterpage.hideMasterpageElements(page);
	}

	private static boolean hasOnlyOnePowerBiPage() {
		// True only when a Power BI page was flagged and exactly one original page exists.
		return hasPowerBiPage && get().OriginalPages.size() == 1;
	}

	private static void moveElementsToCurrentPage() {
		// Goes backwards because removing a child shifts the later indices; the views are appended
		// to the shown layout in the reverse of their order.
		for(int i = MainActivity.NextPage.getChildCount()-1; i >= 0; i--) {
			View view = MainActivity.NextPage.getChildAt(i);
			MainActivity.NextPage.removeView(view);
			get().CurrentShownPage.addView(view);
		}
	}

	private static void removeOldHelpElements() {
		// Keeps the second half and drops the first. With 5 entries, subList(2, 5) keeps 3, and
		// the result is a view over the old list.
		try {
			get().helpElementList = get().helpElementList.subList(get().helpElementList.size() / 2, get().helpElementList.size());
		}
		catch (Exception e) {
			Log.w("TEOSLOGGING", "Help elements could not be removed.");
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds the page after the shown one into the hidden layout, with z-indexes from 200. Past
	 * the end, an interactive playlist gives way to the original pages and the saved index, and a
	 * normal presentation wraps to 0. At index 0, pending NewPages[0] is built instead, matching
	 * the switch ShowPage makes.
	 */
	public static void PrepareNextPage(Context ctx) 
	{
		get().NextPageToShow.setVisibility(View.INVISIBLE);
		
		if(Presentation.get().Pages.size() > 0)
		{
			int PageIndex = get().CurrentPageIndex;
			if(PageIndex >= Presentation.get().Pages.size())
			{
				if (get().CurrentlyPlayingInteractive)
				{
					Presentation.get().Pages.clear();
					Presentation.get().Pages.addAll(get().OriginalPages);
					get().CurrentPageIndex = get().OriginalPageIndex;
					PageIndex = get().CurrentPageIndex;
					get().AllowInteractiveInteruption = true;
					// Falls back to 0 when the saved index no longer fits the restored list.
					if (PageIndex >= Presentation.get().Pages.size()) // Safety measure when the original page index is out of range
					{
						PageIndex = 0;
					}
					get().CurrentlyPlayingInteractive = false;
				}
				else 
				{
					PageIndex = 0;
				}
			}
			
			Page page = Presentation.get().Pages.get(PageIndex);
			
			// The new presentation is loaded as soon as the current presentation will first start over
			boolean nextPageIsNewPage = false;
			if (PageIndex == 0 && Presentation.get().NewPages.size() > 0)
				nextPageIsNewPage = true;
			
			if (nextPageIsNewPage)
				page = Presentation.get().NewPages.get(0);

			createPageElements(ctx, page, 200, true);
		}
	}

	/**
	 * Uses only the first template whose name matches the page, then stops. With no match, nothing
	 * is placed and no lock status is set. Each element is copied, given the page's overrides, and
	 * placed with a z-index that goes up by one per element.
	 */
	public static void createPageElements(Context ctx, Page page, int zIndexStart, boolean isNextPage) {
		ElementCreator elementCreator = new ElementCreator(ctx, (MainActivity) MainActivity.GetCtx());
		for(Template template : Presentation.get().Templates)
		{	
			if (!template.getName().equals(page.TemplateName)) 
			{
				continue;
			}
			
			Log.w("TEOSLOGGING", "Placing template " + page.TemplateName);
			
			// Sort the elements: media elements first, elements whose visibility depends on another element last, the rest on ZIndex
			Collections.sort(template.getElements(), new Comparator<Element>() {
				// Media elements come first; of two media elements, the one compared against a
				// second IPTV element goes first. Elements that depend on another element's
				// visibility go last. The rest are ordered by ZIndex difference, so 3 before 5.
				@Override public int compare(final Element e1, final Element e2) {
					if (e1.Type == Element.ElementType.MEDIAELEMENT)
					{
						if (e2.Type == Element.ElementType.MEDIAELEMENT)
						{
							if (e2.isSecondIptvElement)
								return -1;
							else
								return 1;
						}
						else 
							return -1;
					}
					if (e2.Type == Element.ElementType.MEDIAELEMENT)
					{
						return 1;
					}
					if (e1.VisibilityDependsOnElemId != 0) 
					{
						if (e2.VisibilityDependsOnElemId != 0) 
						{
							return -1;
						}
						else 
						{
							return 1;
						}
					}
					else if (e2.VisibilityDependsOnElemId != 0)
					{
						return -1;
					}
					return (int)(e1.ZIndex - e2.ZIndex);
				}
			});

			for (Element element : template.getElements())
			{
				// Overrides are written to the copy, so the template's element stays the same for
				// other pages.
				element = (Element) element.clone();

				//For each element in the template, check all parameters in the page-object, overruling the same parameter in the template
				for(PageElementValue value : page.PageElementValues)
				{ 
					if (element.Name.equals(value.TargetElement))
					{
						Log.w("TEOSLOGGING", "overruling template element from page: " + value.TargetElement);
						// Only fields declared on the element's own class are matched, by exact
						// name. A value that fails to parse, or a field that refuses the write, is
						// logged, and the template value stays. Booleans become true only for
						// "true".
						for (Field field : element.getClass().getDeclaredFields()) //Loop through field (properties) to find and update the AttributeValue
						{
							if (value.AttributeName.equals(field.getName())) 
							{
								if (field.getType() == int.class)
								{
									int intValue = 0;
									try
									{
										intValue = Integer.parseInt(value.AttributeValue);
										field.set(element, intValue);
									}
									catch (Exception ex)
									{
										Log.e("TEOSLOGGING", "Page " + page.PageId + ", element '" + element.Name + "' could not set integer property " + 
											field.getName() + ": Value: " + intValue);
									}
								}
								else if (field.getType() == String.class)
								{
									String stringValue = "";
									try
									{
										stringValue = value.AttributeValue;
										field.set(element, stringValue);
									}
									catch (Exception ex)
									{
										Log.e("TEOSLOGGING", "Page " + page.PageId + ", element '" + element.Name + "' could not set integer property " + 
											field.getName() + ": Value: " + stringValue);
									}
								}
								else if(field.getType() == double.class)
								{
									double doubleValue = 0;
									try
									{
										doubleValue = Double.parseDouble(value.AttributeValue);
										field.set(element, doubleValue);	
									}
									catch (Exception ex)
									{
										Log.e("TEOSLOGGING", "Page " + page.PageId + ", element '" + element.Name + "' could not set integer property " + 
											field.getName() + ": Value: " + doubleValue);
									}
								}
								else if(field.getType() == boolean.class) 
								{
									boolean booleanValue = true;
									try
									{
										booleanValue = Boolean.parseBoolean(value.AttributeValue.toLowerCase());
										field.set(element, booleanValue);
									}
									catch (Exception ex)
									{
										Log.e("TEOSLOGGING", "Page " + page.PageId + ", element '" + element.Name + "' could not set integer property " + 
											field.getName() + ": Value: " + booleanValue);
									}
								}
								else
								{
									Log.e("TEOSLOGGING", "Page element property " + field.getName() + " has incompatible type: " + field.getType());
								}
							}
							// A page value that carries slide show images replaces the element's
							// whole list.
							if (value.SlideShowImages != null && value.SlideShowImages.size() > 0)
							{
								element.SlideShowImages = value.SlideShowImages; //Replace SlideShowimages list of template with the pagelist
							}
						}
					}
				}

				// A source with a YouTube host is treated as a media element, and its start and
				// end query values become offsets; for example, start=30&end=90 gives 30 and 90.
				if(!element.Source.isEmpty() && element.Source.contains("youtube.")) {
					element.Type = Element.ElementType.MEDIAELEMENT; //make the youtube video draw for the iptv canvas
					Uri uri = Uri.parse(element.Source);
					if (uri.getQueryParameter("start") != null && !uri.getQueryParameter("start").isEmpty()) {
						element.StartSecond = Integer.parseInt(uri.getQueryParameter("start"));
					}
					if (uri.getQueryParameter("end") != null && !uri.getQueryParameter("end").isEmpty()) {
						element.EndSecond = Integer.parseInt(uri.getQueryParameter("end"));
					}
				}

				// Set before each placement so the placed element can read the page it belongs to.
				ElementCreator.pageId = page.PageId;
				elementCreator.PlaceElement(element, zIndexStart, isNextPage, null, null);
				// A playlist that sets the page duration stops the page timer, so the page does
				// not advance on its own. A next page's playlist does so in SwapPages, when shown.
				if(!isNextPage && element.PlaylistId > 0 && element.UsePlaylistDuration) {
					Timers.StopShowPageTimer();
				}
				// With a start of 200, the elements get 200, 201, 202 and so on, in sorted order.
				zIndexStart++; //Increase the zIndex so the elements next to draw will be drawn in the correct order
			}

			// The lock status goes to whichever layout was just filled.
			if (isNextPage) {
				Meetings.setUILockStatus(get().NextPageToShow);
			} else {
				Meetings.setUILockStatus(get().CurrentShownPage);
			}
			break;
		}
	}
	
	/**
	 * Passing null removes every pending callback and message, so no timed action of the old page
	 * runs after the swap.
	 */
	public static void SwapElementHandlers() 
	{
		for(Handler h : get().CurrentElementHandlers)
		{
			h.removeCallbacksAndMessages(null);
		}
		get().CurrentElementHandlers.clear();
		get().CurrentElementHandlers.addAll(get().NextElementHandlers);
		get().NextElementHandlers.clear();		
	}
	
	/**
	 * The lookups run in a fixed order: linked pages, normal pages, remote-control, survey,
	 * check-in and IPTV pages. A later match overwrites an earlier one. A window type of
	 * "fullscreen" also matches "single" pages. With no match, nothing is swapped, though the next
	 * layout may already be hidden.
	 */
	public static void ShowTriggeredPage(Context ctx, int linkedPageId, String checkInType, String remoteControlType, String surveyType, String windowType) {
		
		Page TriggeredPage = null;
		if(linkedPageId > 0 && Presentation.get().LinkedPages.size() > 0) 
		{
			get().NextPageToShow.setVisibility(View.INVISIBLE);
			
			for(Page pageItem : Presentation.get().LinkedPages) 
			{
				if (pageItem.PageId != linkedPageId)
					continue;
				TriggeredPage = pageItem;
				break;
			}
		}

		if(TriggeredPage == null && linkedPageId > 0 && Presentation.get().Pages.size() > 0) 
		{
			get().NextPageToShow.setVisibility(View.INVISIBLE);
			
			for(Page pageItem : Presentation.get().Pages) 
			{
				if (pageItem.PageId != linkedPageId)
					continue;
				TriggeredPage = pageItem;
				break;
			}
		}
		
		if(!remoteControlType.isEmpty() && Presentation.get().RemoteControlPages.size() > 0)
		{
			get().NextPageToShow.setVisibility(View.INVISIBLE);
			
			for(Page pageItem : Presentation.get().RemoteControlPages) 
			{
				if (!pageItem.RemoteControlType.equals(remoteControlType))
					continue;
				TriggeredPage = pageItem;
				break;
			}
		}
		
		if(!surveyType.isEmpty() && Presentation.get().SurveyPages.size() > 0)
		{
			get().NextPageToShow.setVisibility(View.INVISIBLE);
			
			for(Page pageItem : Presentation.get().SurveyPages) 
			{
				if (!pageItem.SurveyType.equals(surveyType))
					continue;
				TriggeredPage = pageItem;
				break;
			}
			
		}
		
		if(!checkInType.isEmpty() && Presentation.get().CheckinPages.size() > 0)
		{
			get().NextPageToShow.setVisibility(View.INVISIBLE);
			
			for(Page pageItem : Presentation.get().CheckinPages) 
			{
				if (!pageItem.CheckinType.equals(checkInType))
					continue;
				TriggeredPage = pageItem;
				break;
			}
		}

		if(!windowType.isEmpty() && Presentation.get().IptvPages.size() > 0) {
			get().NextPageToShow.setVisibility(View.INVISIBLE);

			for(Page pageItem : Presentation.get().IptvPages) {
				if (pageItem.IptvTemplateType.equals(windowType) || (windowType.equals("fullscreen") && pageItem.IptvTemplateType.equals("single"))) {
					TriggeredPage = pageItem;
					break;
				}
			}
		}
			
		// The hidden layout is emptied and rebuilt with the triggered page before SwapPages shows
		// it.
		if(TriggeredPage != null) {
			RemoveElementsFromNextPage();
			createPageElements(ctx, TriggeredPage, 200, true);
			SwapPages(ctx, TriggeredPage, false);
		}
	}
	
	/**
	 * Runs only when no playlist is active, or the active one allows interruption, and
	 * event-driven playlists exist. On a match, Pages is replaced by the playlist's pages and the
	 * old index is saved. SwapPages moves the index to 1, so PrepareNextPage continues inside the
	 * playlist until it restores the original pages.
	 */
	public static void ShowInteractivePlaylist(Context ctx, int playlistId, boolean fromTouch) 
	{
		// Use AllowInteruption to lock the playlist so one can't be overruled by another using the AllowInteruption property set from the playlist object
		if ((!get().CurrentlyPlayingInteractive || (get().CurrentlyPlayingInteractive && get().AllowInteractiveInteruption)) && Presentation.get().EventDrivenPlaylists.size() > 0) 
		{
			get().NextPageToShow.setVisibility(View.INVISIBLE);
			
			EventDrivenContent.EventDrivenPlaylist matchingPlaylist = null;
			
			// Entries with the same id are walked in turn. From touch, the first interactive entry
			// is taken and ends the search. Otherwise the first non-interactive entry ends it.
			// Entries with pages that don't end the search become the candidate, and a later one
			// replaces an earlier.
			for (EventDrivenContent.EventDrivenPlaylist playlist : Presentation.get().EventDrivenPlaylists) 
			{
				if (playlist.PlaylistId == playlistId) 
				{
					if (playlist.PlaylistPages.size() > 0)
					{
						// Only playlists with pages are used, so empty playlist header items are skipped
						matchingPlaylist = playlist;
					}
					if (fromTouch && playlist.IsInteractivePlaylist)
					{
						matchingPlaylist = playlist;
						break;
					}
					else if (!fromTouch && !playlist.IsInteractivePlaylist)
					{
						break;
					}
				}
			}
			if (matchingPlaylist != null)
			{
				get().AllowInteractiveInteruption = matchingPlaylist.AllowInteruption;
				Presentation.get().Pages.clear();
				Presentation.get().Pages.addAll(matchingPlaylist.PlaylistPages);
				get().OriginalPageIndex = get().CurrentPageIndex;
				get().CurrentPageIndex = 0;
				
				RemoveElementsFromNextPage();
				Page newPage = matchingPlaylist.PlaylistPages.get(0);
				createPageElements(ctx, newPage, 200, true);

				get().CurrentlyPlayingInteractive = true;
				SwapPages(ctx, newPage, false);
			}
		}
	}
	
	/**
	 * Clears the shown layout from last child to first. Views with an id of 1000 or more stay.
	 * Video views stay while the player repeats, and the first media element is kept for the next
	 * page. Images lose their bitmaps, and tickertapes stop.
	 */
	public static void RemoveElementsFromCurrentPage() {
		// Look in the current placed elements if the exoplayers repeat mode is forever and retain this element so it can be moved into the next page object to keep playing this video
        if(get().ExoPlayer != null && get().ExoPlayer.getRepeatMode() > 0)
        {
        	for(Element e : get().CurrentPlacedElements)
        	{
        		if (!e.Type.equals(Element.ElementType.MEDIAELEMENT))
        			continue;
        		get().NextPlacedElements.add(e); // Retain the exoplayer view so it can be shown in the next page
        		break;
        	}
        }

		// Loop through the layout GUI objects of the current page and unload them: videos need to be stopped, tickertapes stopped and images cleared
		for(int i = get().CurrentShownPage.getChildCount()-1; i >= 0; i--) // Always loop backwards in child order when deleting child views
		{
			View element = get().CurrentShownPage.getChildAt(i);
			if (element != null)
			{
				if(element.getId() < 1000) 
				{
					if (element instanceof SurfaceView || element instanceof TextureView)
					{
						try
						{
							if (get().ExoPlayer.getRepeatMode() > 0)
							{
								// Is the Exoplayer is playing the same video then leave it so it will be added in the next view
								continue;
							}
							else 
							{
								get().ExoPlayer.stop();
								Log.v("TEOSLOGGING", "No exoplayer with repeating videos, content is removed from view.");
							}
						}
						catch (NullPointerException ex)
						{
							// Without a player the view falls through and is removed like any
							// other.
							Log.v("TEOSLOGGING", "No exoplayer is active, no video content to retain.");
						}
					}
					else
					{
						if (element instanceof TextureVideoView)
						{
							((TextureVideoView) element).stopPlayback();
						}
						else if (element instanceof ImageView)
						{
							((ImageView) element).setImageBitmap(null);
						}
						else if (element instanceof Tickertape) 
						{
							// The stop flag is set and the pending update is cancelled before the
							// items are cleared, so no queued update runs on an empty tickertape;
							// its endless scroll stops with it.
							Tickertape tTape = (Tickertape) element;
							tTape.StopTickertape = true;
							tTape.UpdateHandler.removeCallbacks(tTape.RunnableUpdate);
							if (tTape.animation != null) tTape.animation.cancel();
							tTape.TickertapeLayout.removeAllViews();
							tTape.TickertapeItems.clear();
						}
					}
					get().CurrentShownPage.removeView(element);
				}
			}
		}
		get().CurrentPlacedElements.clear();
	}

	/**
	 * Pauses the TextureVideoView children of the shown layout only; nested views are not reached.
	 */
	public static void PauseElementsOnCurrentPage() //Pausing videos so other are played
	{
		for (int i = 0; i < get().CurrentShownPage.getChildCount(); i++)
		{
			View element = get().CurrentShownPage.getChildAt(i);
			if (element != null) 
			{
				if (element instanceof TextureVideoView) 
				{
					((TextureVideoView) element).pause();
				}
			}
		}
	}

	/**
	 * Restarts the same TextureVideoView children that PauseElementsOnCurrentPage paused.
	 */
	public static void ResumeElementsOnCurrentPage() //Resuming paused videos
	{
		for (int i = 0; i < get().CurrentShownPage.getChildCount(); i++)
		{
			View element = get().CurrentShownPage.getChildAt(i);
			if (element != null)
			{
				if (element instanceof TextureVideoView) 
				{
					((TextureVideoView) element).start();
				}
			}
		}
	}

	/**
	 * Clears the hidden layout before another page is built into it. Stopping the player here also
	 * drops the queued view and source, so swapExoPlayerSources will not attach them. An exception
	 * skips only that child, which stays in place.
	 */
	public static void RemoveElementsFromNextPage() 
	{
		if(get().NextPageToShow == null) 
		{
			return;
		}
		for(int i = get().NextPageToShow.getChildCount()-1; i >= 0; i--) // Always loop backwards in child order when deleting child views
		{
			try { 
				View element = get().NextPageToShow.getChildAt(i); 
				if (element != null)
				{
					if(element.getId() < 1000) 
					{
						if(element instanceof TextureVideoView) {
							((TextureVideoView) element).stopPlayback();
						}

						if (element instanceof SurfaceView || element instanceof TextureView)
						{
							if(get().ExoPlayer.getRepeatMode() > 0) {
								// Is the Exoplayer is playing the same video then leave it so it will be added in the next view
								continue;
							}
							else
							{
								get().ExoPlayer.stop();
								get().NextExoPlayerView = null;
								get().NextExoplayerSource = null;
							}
						}
						if (element instanceof ImageView) {
							((ImageView) element).setImageBitmap(null);
						}
						get().NextPageToShow.removeView(element);
					}
				}
			}
			catch(Exception ex) {
			}
		}
		get().NextPlacedElements.clear();
	}

}
