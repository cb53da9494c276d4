package com.galletor.galletor;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ext.rtmp.RtmpDataSourceFactory;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.extractor.ts.DefaultTsPayloadReaderFactory;
import com.google.android.exoplayer2.extractor.ts.TsExtractor;
import com.google.android.exoplayer2.source.BaseMediaSource;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.UdpDataSource;
import com.google.android.exoplayer2.util.TimestampAdjuster;
import com.google.android.exoplayer2.util.Util;
import com.galletor.galletor.models.GlobalVars;
import com.galletor.galletor.models.Videowall;
import java.io.File;
import java.io.IOException;
import java.util.concurrent.RejectedExecutionException;

public class ElementCreator implements Player.EventListener {
    private int elementId = 0;
    private boolean isNextPage = false;
    public static boolean loopingVideoPlaced = false;
    public static boolean loopVideoEndlessly = false;
    Context context;
    private Activity mainActivity;
    FrameLayout rl = PageCreator.get().CurrentShownPage;

    private static boolean isInFilesFolder(String name) {
        try {
            File base = new File(FileManager.getFilePath() + "/files").getCanonicalFile();
            File target = new File(FileManager.getFilePath() + "/files/" + name).getCanonicalFile();
            return target.getPath().startsWith(base.getPath() + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    private Runnable showSlide(Context context, int nrImage, Element element, RelativeLayout slideshow, Handler h) {
        return new Runnable() {
            @Override
            public void run() {
                if (nrImage < element.SlideShowImages.size()) {
                    ImageView currentImage = new ImageView(context);
                    currentImage.setId(2000 + nrImage);
                    currentImage.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
                    currentImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

                    if(!com.galletor.galletor.models.Player.get().FilesCurrentlyUsed.contains(element.SlideShowImages.get(nrImage).Source))
                    {
                        com.galletor.galletor.models.Player.get().FilesCurrentlyUsed.add(element.SlideShowImages.get(nrImage).Source);
                    }

                    if (isInFilesFolder(element.SlideShowImages.get(nrImage).Source)) {
                        final DownloadFileParams params = new DownloadFileParams
                                (GlobalVars.GetUrl("designer") + "/upload/" + com.galletor.galletor.models.Player.get().CustomerId + "/" + Uri.encode(element.SlideShowImages.get(nrImage).Source),
                                        "files/" + element.SlideShowImages.get(nrImage).Source, false, "",
                                        currentImage);


                        try {
                            new DownloadFile().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
                        } catch (RejectedExecutionException ignored) {
                        }

                        File file = new File(FileManager.getFilePath() + "/files/" + element.SlideShowImages.get(nrImage).Source);
                        if (file.exists()) {
                            currentImage.setImageBitmap(BitmapFactory.decodeFile(file.getAbsolutePath()));
                        }
                    }

                    if (nrImage > 0) {
                        currentImage.setTranslationZ(1.0f);

                        final ImageView prevImage = slideshow.findViewById(2000 + nrImage - 1);
                        if (prevImage != null) {
                            // Cross-fade from the previous image to the current one
                            ObjectAnimator fadeOut = ObjectAnimator.ofFloat(prevImage, "alpha", 1.0f, 0.0f);
                            fadeOut.setDuration(750);
                            currentImage.setAlpha(0f);
                            slideshow.addView(currentImage);
                            ObjectAnimator fadeIn = ObjectAnimator.ofFloat(currentImage, "alpha", 0.0f, 1.0f);
                            fadeIn.setDuration(750);

                            final AnimatorSet fadeOutSet = new AnimatorSet();
                            final AnimatorSet fadeInSet = new AnimatorSet();

                            fadeOutSet.play(fadeOut);
                            fadeInSet.play(fadeIn);

                            fadeOutSet.addListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    super.onAnimationEnd(animation);
                                }
                            });
                            fadeOutSet.start();
                            fadeInSet.start();

                            fadeInSet.addListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    super.onAnimationEnd(animation);

                                    prevImage.setImageBitmap(null);
                                    prevImage.setImageDrawable(null);
                                    slideshow.removeView(prevImage);

                                    currentImage.setTranslationZ(2.0f);

                                    h.postDelayed(showSlide(context, nrImage + 1, element, slideshow, h), Double.valueOf(element.ImageDuration * 1000.0).intValue());
                                }
                            });
                        }

                    } else {
                        currentImage.setTranslationZ(2.0f);
                        slideshow.addView(currentImage);
                        h.postDelayed(showSlide(context, nrImage + 1, element, slideshow, h), Double.valueOf(element.ImageDuration * 1000.0).intValue());
                    }


                }

            }
        };
    }

    private void placeYoutubeElement(Element element,PlaylistElement pllElement){
        Log.i("TEOSLOGGING","Placing youtube element");
        if(!MainActivity.isInForeground)
            return;
        final  WebView _webview = new WebView(this.context);
        _webview.setId(elementId);
        PageCreator.get().elementVisibilityHashMap.put(element.Id,_webview);
        _webview.setBackgroundColor(Color.BLACK);
        _webview.setTranslationZ(Float.parseFloat(String.valueOf(element.ZIndex)));
        _webview.setLayoutParams(GetLayoutParams(element,pllElement));
        _webview.addJavascriptInterface(new JSInterface(this.mainActivity), "AndroidInterface");
        _webview.setTranslationZ(Float.parseFloat(String.valueOf(element.ZIndex)));


        WebSettings settings = _webview.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setAllowContentAccess(true);
        settings.setAllowUniversalAccessFromFileURLs(true);
        settings.setAllowFileAccess(true);
        settings.setAllowFileAccessFromFileURLs(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setLoadsImagesAutomatically(true);
        settings.setDomStorageEnabled(true);
        settings.setTextZoom(100);
        _webview.setPadding(0, 0, 0, 0);
        _webview.setInitialScale(100);

        _webview.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                Log.i("TEOSLOGGING","Youtube - "  +consoleMessage.lineNumber() + ":" + consoleMessage.message());
                return false;
            }
        });

        if (!element.Source.contains("videoseries")) {
            String data = "<html><body style=\"padding:0;margin:0\"><iframe width=\"100%\" height=\"100%\" src=\"" + element.Source + "\" frameborder=\"0\" allow=\"autoplay\" allowfullscreen></iframe></body></html>";
            _webview.loadData(data, "text/html", "utf-8");
        } else {
            // Playlists are played through the presentation service page
            _webview.setTag("youtubeplaylistelement");
            Uri uri = Uri.parse(element.Source);
            String playlistId = uri.getQueryParameter("list");
            String muted = uri.getQueryParameter("mute");
            element.Source = GlobalVars.GetUrl("presentationservice") + "/youtube.aspx?id=" + playlistId + "&mute=" + muted;
        }
        final  String src = element.Source;
        if(!element.Visible)
            _webview.setVisibility(View.INVISIBLE);

        rl.addView(_webview);

        if(isNextPage){

            if(!element.Source.contains(GlobalVars.GetUrl("presentationservice")+ "/youtube.aspx")){
                // Load the video only once the current page has finished showing
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(MainActivity.isInForeground){
                            _webview.setWebViewClient(new WebViewClient() {
                                @Override
                                public void onPageFinished(WebView view, String url) {
                                    if (!element.Source.contains(GlobalVars.GetUrl("presentationservice")+ "/youtube.aspx")) {
                                        Log.e("Youtube logging", "trying to autostart video");
                                        view.loadUrl("javascript:(function(){" +
                                                "setInterval(function () {" +
                                                "var promise=document.querySelector('video').play();" +
                                                "if(promise!==undefined){" +
                                                "promise.then(_=>{console.log('autoplay started');}).catch(error=>{console.log('autoplay did not start');document.querySelector('.paused-mode .ytp-large-play-button').click();});" +
                                                "}" +
                                                "}, 1000);" +
                                                "})();");
                                    }
                                }
                            });
                            Log.i("TEOSLOGGING","Youtube - loading url: " + element.Source);
                            _webview.loadUrl(element.Source);
                        }

                    }
                }, Timers.CurrentPageDuration);
            }else{
                _webview.loadUrl(src);
            }



        }else{
            if(!element.Source.contains(GlobalVars.GetUrl("presentationservice")+ "/youtube.aspx")){
                _webview.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageFinished(WebView view, String url) {
                        Log.e("Youtube logging", "trying to autostart youtube");
                        view.loadUrl("javascript:(function(){" +
                                "setInterval(function () {" +
                                "var promise=document.querySelector('video').play();" +
                                "if(promise!==undefined){" +
                                "promise.then(_=>{console.log('autoplay started');}).catch(error=>{console.log('autoplay did not start');document.querySelector('.paused-mode .ytp-large-play-button').click();});" +
                                "}" +
                                "}, 1000);" +
                                "})();");
                    }
                });
                _webview.loadUrl(element.Source);
            }else{
                Log.i("TEOSLOGGING","Youtube - loading url: " + src);
                _webview.loadUrl(src + "&start=1");
            }

        }

        _webview.forceLayout();
    }

    private void placeMediaElement(Element element, PlaylistElement pllElement) {
        Log.i("TEOSLOGGING","Is in foreground: " + String.valueOf(MainActivity.isInForeground));
        if(!MainActivity.isInForeground){
            return;
        }
        if (element.Source.startsWith("udp:") || element.Source.startsWith("rtp:") || element.Source.startsWith("rtsp:") || element.Source.startsWith("rtmp:")
                || element.Source.endsWith(".m3u8")) {
            placeIPTVVideoView(element, pllElement);
        } else {
            PageCreator.get().startSecond = element.StartSecond;
            PageCreator.get().endSecond = element.EndSecond;
            PageCreator.get().pllElement = pllElement;
            String tekst;
            if (!element.Source.isEmpty() && element.Source.contains("youtube.")) {
                placeYoutubeElement(element,pllElement);
            } else {
                Log.i("TEOSLOGGING","Placing mediaelement: " + element.Source);
                File fil = null;
                // Rotated or cut videowall content needs a TextureView
                android.view.View mediaElement = com.galletor.galletor.models.Player.get().ScreenOrientation ==0 && (!Videowall.get().CutContentPerDisplay || Videowall.get().RotationAngle == 0f) ? new SurfaceView(this.context) : new TextureView(this.context);
                mediaElement.setId(elementId);
                PageCreator.get().elementVisibilityHashMap.put(element.Id,mediaElement);

                tekst = element.Source;
                File file = new File(FileManager.getFilePath() + "/files/" + tekst);
                if (!element.Source.isEmpty() && !element.Source.contains("://") && !element.Source.startsWith("get_nu24") && isInFilesFolder(tekst)) {
                    if(!com.galletor.galletor.models.Player.get().FilesCurrentlyUsed.contains(tekst))
                    {
                        com.galletor.galletor.models.Player.get().FilesCurrentlyUsed.add(tekst);
                    }
                    if (!file.exists()) {
                        Log.i("TEOSLOGGING","Placing mediaelement: file does not exist so downloading: " + tekst);
                        final DownloadFileParams diParams = new DownloadFileParams(GlobalVars.GetUrl("designer") + "/upload/" + com.galletor.galletor.models.Player.get().CustomerId + "/" + Uri.encode(element.Source), "/files/" + element.Source, false, "", mediaElement);

                        try {
                            // Waits for the download to finish
                            fil = ((DownloadFile.MediaUpdater) new DownloadFile().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, diParams).get()).File;
                        }
                        catch (Exception exe){
                            exe.printStackTrace();
                        }
                    }
                }

                DataSource.Factory dataSourceFactory;
                DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter.Builder(this.context).build();
                if (element.Source.startsWith("rtmp")) {
                    dataSourceFactory = new RtmpDataSourceFactory();
                } else {
                    dataSourceFactory = new DefaultDataSourceFactory(context, Util.getUserAgent(this.context, "MainActivity"), bandwidthMeter);
                }

                BaseMediaSource newFileSource;
                boolean fileIsUrl = false;
                if(!element.Source.isEmpty() && element.Source.contains("://") && !element.Source.contains("youtube.") && !element.Source.startsWith("get_nu24"))
                {
                    Uri uri = Uri.parse(element.Source);
                    MediaItem mediaItem = new MediaItem.Builder().setUri(uri).build();

                    if(element.Source.endsWith(".m3u8")){
                        newFileSource = new HlsMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem);
                    }else{
                        newFileSource = new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem);
                    }


                    fileIsUrl = true;
                    tekst = "";
                }
                else{
                    newFileSource = null;
                }

                PageCreator.get().mpIsStream = fileIsUrl;
                if (!tekst.isEmpty() && isInFilesFolder(tekst)) {

                    if (! com.galletor.galletor.models.Player.get().FilesCurrentlyUsed.contains(tekst)) {
                        com.galletor.galletor.models.Player.get().FilesCurrentlyUsed.add(tekst);
                    }
                    if(fil==null){
                        fil = new File(FileManager.getFilePath() + "/files/" + tekst);
                    }

                    if(fil.exists()){

                        Log.i("TEOSLOGGING","File " + fil.getName() + " exists");


                        MediaItem mediaItem = new MediaItem.Builder().setUri(Uri.parse(fil.getAbsolutePath())).build();
                        newFileSource = new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem);
                    }
                }

                mediaElement.requestFocus();
                mediaElement.setTranslationZ(Float.parseFloat(String.valueOf(element.ZIndex)));
                mediaElement.setLayoutParams(GetLayoutParams(element,pllElement));
                if(!element.Visible)
                    mediaElement.setVisibility(View.INVISIBLE);

                if(newFileSource!=null){
                    if(PageCreator.get().NextExoPlayerView == null && PageCreator.get().NextExoplayerSource == null ) {
                        PageCreator.get().NextExoPlayerView = mediaElement;
                        PageCreator.get().NextExoplayerSource = newFileSource;
                    }
                }




                PlaceElementTouch(mediaElement, element, this.context);

                if(PageCreator.get().ExoPlayer !=null && PageCreator.get().ExoPlayer.getPlaybackState() == Player.STATE_IDLE){
                    loopingVideoPlaced = false;
                }


                if(loopVideoEndlessly && !loopingVideoPlaced && PageCreator.get().NextExoplayerSource != null)
                {
                    PageCreator.CreateExoPlayerIfNeeded();

                    if(mediaElement instanceof  SurfaceView)
                        PageCreator.get().ExoPlayer.setVideoSurfaceView((SurfaceView)mediaElement);
                    else
                        PageCreator.get().ExoPlayer.setVideoTextureView((TextureView)mediaElement);

                    PageCreator.get().ExoPlayer.setMediaSource(PageCreator.get().NextExoplayerSource);
                    PageCreator.get().ExoPlayer.prepare();
                    PageCreator.get().ExoPlayer.setPlayWhenReady(true);
                    PageCreator.get().ExoPlayer.setRepeatMode(Player.REPEAT_MODE_ALL);
                    loopingVideoPlaced = true;

                    if(!Presentation.get().MuteIptv && MainActivity.isInForeground){
                        PageCreator.get().ExoPlayer.setVolume(1.0f);
                    }else{
                        PageCreator.get().ExoPlayer.setVolume(0.0f);
                    }

                    if (element.IsMasterPage) {
                        if (element.ZIndex >= 5000)
                            MainActivity.MasterpageForeground.addView(mediaElement);
                        else
                            MainActivity.MasterpageBackground.addView(mediaElement);
                    }
                    else{
                        rl.addView(mediaElement);
                    }


                }
                else if(loopVideoEndlessly )
                {
                    PageCreator.get().NextExoPlayerView = null;
                    PageCreator.get().NextExoPlayerSecondView = null;
                }
                else {
                    rl.addView(mediaElement);
                }

            }
        }
    }

    private void placeIPTVVideoView(Element element, PlaylistElement pllElement)
    {
        final SurfaceView videoView = new SurfaceView(context);
        videoView.setId(elementId);
        PageCreator.get().elementVisibilityHashMap.put(element.Id,videoView);
        if(element.isSecondIptvElement)
            PageCreator.NextExoPlayerSecondView = videoView;
        else
            PageCreator.NextExoPlayerView = videoView;


        videoView.setTranslationZ(Float.parseFloat(String.valueOf(element.ZIndex)));
        videoView.setLayoutParams(GetLayoutParams(element,pllElement));
        if(!element.Visible)
            videoView.setVisibility(View.INVISIBLE);

        ExtractorsFactory extractorsFactory =
                () ->
                        new TsExtractor[] {
                                new TsExtractor(
                                        TsExtractor.MODE_SINGLE_PMT,
                                        new TimestampAdjuster(/* firstSampleTimestampUs= */ 0),
                                        new DefaultTsPayloadReaderFactory())
                        };
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
        final Uri uri = Uri.parse(element.Source);
        MediaItem.fromUri(uri);

        DataSource.Factory dataSourceFactory;
        if (element.Source.startsWith("rtmp")) {
            dataSourceFactory = new RtmpDataSourceFactory();
        } else if(element.Source.endsWith(".m3u8")){
            dataSourceFactory =
                    new DefaultDataSourceFactory(context, Util.getUserAgent(context, "MainActivity"), bandwidthMeter);
        }
        else {
            dataSourceFactory =
                    () -> {
                        return new UdpDataSource(100 * 1000,100 * 1000);
                    };
        }

        final BaseMediaSource source;
        if (element.Source.endsWith(".m3u8")) {
            source = new HlsMediaSource.Factory(dataSourceFactory).createMediaSource(uri);
        } else {
            source = new ExtractorMediaSource.Factory(dataSourceFactory).createMediaSource(uri);
        }

        videoView.setZOrderOnTop(false);
        if(!element.isSecondIptvElement)
            PageCreator.get().NextExoplayerSource = source;
        else
        {
            PageCreator.get().NextExoplayerSecondSource = source;
            videoView.setZOrderMediaOverlay(true);
        }

        rl.addView(videoView);
    }
}
