package com.galletor.galletor;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.galletor.galletor.models.Page;
import com.galletor.galletor.models.Player;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Process-wide singleton for screensaver settings. The static state tracks whether the screensaver
 * is showing and what it replaced.
 */
public class Screensaver {
    private final static Screensaver instance = new Screensaver();
    public boolean enabled = false; // Değişken: Ekran koruyucunun etkinleştirilip etkinleştirilmediğini belirtir
    public boolean restart = false; // Değişken: Ekran koruyucunun yeniden başlatılması gerektiğini belirtir
    public int presentationId = 0; // Değişken: Ekran koruyucu için kullanılacak sunum ID'si
    public boolean isSurvey = false; // Değişken: Ekran koruyucunun bir anketle ilgili olup olmadığını belirtir
    public int secondsIdle = 0; // Değişken: Cihazın boşta olduğu saniye cinsinden zaman
    public int secondsIdleBeforeScreensaver = 0; // Değişken: Ekran koruyucunun başlatılmadan önce cihazın boşta olduğu saniye cinsinden zaman
    public int secondsMarginBeforeMeetings = 0; // Değişken: Toplantılardan önce ekran koruyucunun başlatılmadan önce cihazın boşta olduğu saniye cinsinden margin değeri
    public int secondsMarginAfterMeetings = 0; // Değişken: Toplantılardan sonra ekran koruyucunun başlatılmadan sonra cihazın boşta olduğu saniye cinsinden margin değeri
    public String CacheTimeStamp = ""; // Değişken: Ekran koruyucunun önbellek zaman damgası
    public int secondsSinceLastMeeting = 999999; // Değişken: Son toplantıdan geçen saniye cinsinden zaman
    public boolean turnDeviceOff = false; // Değişken: Cihazı kapatmanın etkinleştirilip etkinleştirilmediğini belirtir
    public boolean interruptedByTouch = true; // Değişken: Ekran koruyucunun dokunmayla kesilip kesilmediğini belirtir
    public boolean enableImmediateStart = false; // Değişken: Ekran koruyucunu hemen başlatma özelliğinin etkinleştirilip etkinleştirilmediğini belirtir
    private static boolean previousLoopVideoEndlessly;
    public static boolean pausedByScreensaver = false;
    private static boolean active = false;
    private final static String TAG = "TEOSLOGGING";

    private static ArrayList<Page> PagesBeforeScreensaver = new ArrayList();

    public static Screensaver get() { // Method: Ekran koruyucu nesnesini döndürür
        return instance; // Ekran koruyucu nesnesini döndürür
    }

    static void playScreensaver(Context context) { // Method: Ekran koruyucuyu başlatır
        Log.i(TAG, "Play screensaver"); // Logcat'e "Ekran koruyucu başlatılıyor" logu eklenir
        MainActivity.activityRef.get().HideCameraPreview(); // "HideCameraPreview()" metodu çağırılır (muhtemelen kamera önizlemesini gizlemek için)

        // The active guard stops a second start from saving the screensaver's own pages as the
        // pages to restore. A running alarm blocks the start.
        if (!active && !Alarms.IsInProgress) { // Eğer ekran koruyucu başlatılmamışsa ve alarm devam etmiyorsa

            if (Screensaver.get().turnDeviceOff) { // Eğer cihazın kapatılması gerekiyorsa

                active = true; // Ekran koruyucu aktif hale getirilir
                pausedByScreensaver = true; // Ekran koruyucunun duraklatıldığı bilgisi işaretlenir
                // Saved so stopPlayingScreensaver restores the same value
                previousLoopVideoEndlessly = ElementCreator.loopVideoEndlessly;
                SetDevicePowerViaTeosManage(false); // Cihazın TEOSManage üzerinden kapatılması işlemi gerçekleştirilir

            } else {

                // other screensaver behavior

                for (Presentation.InteractivePresentation screensaverPresentation : Player.get().SwitchablePresentations) { // "SwitchablePresentations" listesi üzerinde döngü başlatılır

                    if (screensaverPresentation.Id == Screensaver.get().presentationId) { // Eğer bulunan sunumun ID'si, ekran koruyucu için belirlenen ID'ye eşitse

                        if (screensaverPresentation.Pages.size() == 0) { // Eğer sunumda sayfa yoksa
                            // Returns without setting active, so the next idle check tries again.
                            return;
                        }

                        for (int childIndex = MainActivity.MasterpageBackground.getChildCount() - 1; childIndex >= 0; childIndex--) { // "MasterpageBackground" üzerinde arka plan çocukları üzerinde döngü başlatılır

                            View child = MainActivity.MasterpageBackground.getChildAt(childIndex); // Her bir çocuk alınır

                            if (ElementCreator.loopVideoEndlessly && (child instanceof SurfaceView || child instanceof TextureView)) { // Eğer "loopVideoEndlessly" true ise ve çocuk bir SurfaceView veya TextureView ise

                                // Removal is posted to the UI thread, so the loop runs before any
                                // view is removed and the indices stay valid.
                                MainActivity.activityRef.get().runOnUiThread(new Runnable() { // Ana iş parçacığı üzerinde çalışılır

                                    @Override
                                    public void run() {
                                        MainActivity.MasterpageBackground.removeView(child); // İlgili çocuk arka plan üzerinden kaldırılır
                                    }
                                });
                            }
                        }

                        // Saved so stopPlayingScreensaver can restore it. It must be read before
                        // being forced to false on the next line.
                        previousLoopVideoEndlessly = ElementCreator.loopVideoEndlessly; // Önceki "loopVideoEndlessly" değeri kaydedilir
                        ElementCreator.loopVideoEndlessly = false; // "loopVideoEndlessly" değeri false olarak işaretlenir

                        // Play and stop both post to showPageHandler, so a stop followed by a
                        // play, as in a restart, runs the restore before the new start.
                        Timers.showPageHandler.post(new Runnable() { // "showPageHandler" üzerinde çalışılır
                            @Override
                            public void run() {
                                if (Presentation.get().IsMeetingRoom) { // Eğer bu bir toplantı odası ise
                                    for (int i = 0; i < MainActivity.MainLayout.getChildCount(); i++) { // Ana düzen üzerinde çocuklar üzerinde döngü başlatılır

                                        View child = MainActivity.MainLayout.getChildAt(i); // Her bir çocuk alınır
                                        if (child instanceof ConstraintLayout) { // Eğer çocuk bir ConstraintLayout ise
                                            MainActivity.MainLayout.removeView(child); // İlgili çocuk ana düzen üzerinden kaldırılır
                                            break; // Döngü sonlandırılır
                                        }
                                    }
                                }

                                // Scales the screensaver presentation to the window. For example,
                                // window 1920 / presentation 1280 gives 1.5.
                                Presentation.get().ScaleFactorX = ((float)Presentation.get().WindowWidth / screensaverPresentation.Width); // Yatay ölçeklendirme faktörü hesaplanır
                                Presentation.get().ScaleFactorY = ((float)Presentation.get().WindowHeight / screensaverPresentation.Height); // Dikey ölçeklendirme faktörü hesaplanır

                                // Falls back to MainActivity's page views when PageCreator has not
                                // yet been assigned any.
                                if (PageCreator.get().NextPageToShow == null) { // Eğer "NextPageToShow" null ise
                                    PageCreator.get().CurrentShownPage = MainActivity.CurrentPage; // Şu anki gösterilen sayfayı "MainActivity.CurrentPage" olarak ayarlanır
                                    PageCreator.get().NextPageToShow = MainActivity.NextPage; // Sonraki gösterilecek sayfayı "MainActivity.NextPage" olarak ayarlanır
                                }

                                if (PageCreator.get().CurrentShownPage != null) { // Eğer şu an gösterilen sayfa null değilse
                                    PageCreator.get().CurrentShownPage.removeAllViews(); // Tüm görünümler kaldırılır
                                }

                                ElementCreator.loopingVideoPlaced = false; // Döngüsel bir video yerleştirilmediğini belirtir
                                Timers.StopLoadPresentationTimer(); // Sunum yükleme zamanlayıcısını durdurur
                                Timers.StopLoadPageDataTimer(); // Sayfa verisi yükleme zamanlayıcısını durdurur

                                Page firstPage = screensaverPresentation.Pages.get(0); // İlk sayfayı alır

                                PageCreator.get().CurrentPageIndex = 0; // Şu anki sayfa indeksini 0 olarak ayarlanır

                                // Must run before the clear on the next line, or the pages to
                                // restore are lost.
                                PagesBeforeScreensaver.addAll(Presentation.get().Pages); // Mevcut sayfalar ekran koruyucu öncesi kaydedilir
                                Presentation.get().Pages.clear(); // Sunum sayfaları temizlenir
                                Presentation.get().Pages.addAll(screensaverPresentation.Pages); // Ekran koruyucu sırasında eklenen sayfalar eklenir

                                // Restored from OriginalMasterPage in stopPlayingScreensaver's
                                // non-reception branch.
                                PageCreator.get().OriginalMasterPage = Presentation.get().MasterPage; // Orijinal ana sayfa kaydedilir
                                Presentation.get().MasterPage = screensaverPresentation.MasterPage; // Ekran koruyucu sırasında sunumdaki ana sayfa güncellenir
                                Masterpage.updateMasterPage(context); // Ana sayfa güncellenir
                                PageCreator.RemoveElementsFromNextPage(); // Sonraki sayfadaki tüm elemanlar kaldırılır
                                PageCreator.createPageElements(context, firstPage, 200, true); // İlk sayfa elemanları oluşturulur
                                PageCreator.SwapPages(context, firstPage, false); // Sayfaların yer değiştirilir
                            }
                        });

                        // Set when the work is posted, not when it has run, so a stop right after
                        // this still sees active.
                        active = true; // Ekran koruyucunun aktif olduğu belirtilir
                        Log.d(TAG, "SCREENSAVER start screensaver"); // Loga "SCREENSAVER start screensaver" logu eklenir
                    }
                }
            }
        }
    }

    /**
     * Undoes playScreensaver on showPageHandler. active is cleared synchronously whether or not
     * the screensaver was showing.
     */
    static void stopPlayingScreensaver(Context context) { // Method: Ekran koruyucuyu durdurur ve temizler
        if (active) { // Ekran koruyucu aktifse
            // Restored right away rather than in the posted runnable.
            ElementCreator.loopVideoEndlessly = previousLoopVideoEndlessly; // Önceki döngüsel video ayarı geri yüklenir
            // How this screensaver started, not the setting now; a start right after this stop
            // sets pausedByScreensaver again and keeps the device off.
            final boolean turnedDeviceOff = pausedByScreensaver;
            pausedByScreensaver = false;

            Timers.showPageHandler.post(new Runnable() {
                @Override
                public void run() {

                    if (turnedDeviceOff) { // Ekran koruyucu cihazı kapattıysa
                        if (!pausedByScreensaver)
                            SetDevicePowerViaTeosManage(true); // Cihazı TEOSManage ile açma işlemine başlar
                        return;
                    }

                    // Back to the main presentation's own size. For example, window 1920 / width
                    // 1920 gives 1.0.
                    Presentation.get().ScaleFactorX = ((float)Presentation.get().WindowWidth / Presentation.get().Width); // Yatay ölçeklendirme faktörünü sıfırlar
                    Presentation.get().ScaleFactorY = ((float)Presentation.get().WindowHeight / Presentation.get().Height); // Dikey ölçeklendirme faktörünü sıfırlar
                    ElementCreator.loopingVideoPlaced = false; // Döngüsel bir videonun yerleştirilmediğini belirtir

                    // These modes rebuild their own layout instead of restoring the saved pages.
                    if (Presentation.get().IsReception || Presentation.get().IsCheckin || Presentation.get().IsWayfinding()) { // Eğer resepsiyon veya check-in veya wayfinding varsa

                        // Stop all running timers
                        Timers.StopAllTimers(); // Tüm zamanlayıcıları durdurur

                        Presentation.get().MasterPage = null; // Ana sayfayı sıfırlar
                        Masterpage.updateMasterPage(context); // Ana sayfayı güncelleme işlemine başlar
                        PageCreator.RemoveElementsFromCurrentPage(); // Şu anki sayfadaki tüm elemanları kaldırır
                        PageCreator.RemoveElementsFromNextPage(); // Sonraki sayfadaki tüm elemanları kaldırır

                        // CurrentPage is put above NextPage and made the only visible one before
                        // the reception or wayfinding view is created.
                        MainActivity.CurrentPage.setTranslationZ(2);
                        MainActivity.NextPage.setTranslationZ(1);
                        MainActivity.NextPage.setVisibility(View.INVISIBLE);
                        MainActivity.CurrentPage.setVisibility(View.VISIBLE);

                        if (Presentation.get().IsReception) { // Eğer sunumun resepsiyon olduğu belirtiliyorsa
                            Reception.CreateReception(); // Resepsiyonu oluşturma işlemini başlatır
                        }
                        else if (Presentation.get().IsWayfinding()) { // Eğer sunumun wayfinding olduğu belirtiliyorsa
                            Wayfinding.CreateWayfinding(); // Wayfinding'i oluşturma işlemini başlatır
                        }
                    }
                    else {

                        // Clear the Pages shown by the screensaver
                        Presentation.get().Pages.clear(); // Sunum sayfalarını temizler
                        // Restore the Pages that were in Presentation.get().Pages list before the screensaver started
                        Presentation.get().Pages.addAll(PagesBeforeScreensaver); // Önceki sayfaları tekrar eklenir
                        Presentation.get().MasterPage = PageCreator.get().OriginalMasterPage; // Orijinal ana sayfayı geri yükler
                        // Needs at least one saved page; an empty list throws
                        // IndexOutOfBoundsException here.
                        Page pg = PagesBeforeScreensaver.get(0); // İlk sayfayı alır
                        Masterpage.updateMasterPage(context); // Ana sayfayı güncelleme işlemine başlar
                        PageCreator.RemoveElementsFromNextPage(); // Sonraki sayfadaki tüm elemanları kaldırır
                        PageCreator.createPageElements(context, pg, 200, true); // İlk sayfa elemanları oluşturulur
                        PageCreator.SwapPages(context, pg, false); // Sayfaların yer değiştirilir

                        // Starts the idle count again so the screensaver does not restart at once.
                        Screensaver.get().secondsIdle = 0; // Boşta kalma saniyelerini sıfırlar

                        // Restart the timers that load presentation or pages in time
                        // Don't restart when an embedded HTML template is shown
                        if (Presentation.get().IptvTemplate.equals("") && !Presentation.get().IsRemoteControl && !Presentation.get().IsSurvey) { // Eğer tam ekran HTML şablonu yoksa ve uzaktan kontrol veya anket etkin değilse
                            // Reload timers are restarted at 60 s, but only for plain
                            // presentations.
                            Timers.StartLoadPresentationTimer(context, 60); // Sunum yükleme zamanlayıcısını başlatır
                            Timers.StartLoadPageDataTimer(context, 60); // Sayfa verisi yükleme zamanlayıcısını başlatır
                        }

                        // Emptied so the next playScreensaver starts from a fresh snapshot.
                        PagesBeforeScreensaver.clear(); // Önceki sayfa listesini temizler
                    }
                }
            });

            Log.d(TAG, "SCREENSAVER stop screensaver"); // Loga "SCREENSAVER stop screensaver" logu eklenir
        }

        active = false; // Ekran koruyucunun aktif olmadığı belirtilir
    }

    /**
     * Restarts only a screensaver that is showing. The restart flag is cleared in every case.
     */
    static void restartScreensaverIfActive(Context context) { // Yeniden başlatma işlemi için ekran koruyucu aktifse çalışır
        if (active) {
            // secondsIdle is saved because stopPlayingScreensaver resets it.
            int secondsIdle = Screensaver.get().secondsIdle;
            Log.d(TAG, "SCREENSAVER restarting screensaver");
            stopPlayingScreensaver(context);
            Screensaver.get().secondsIdle = secondsIdle;
            playScreensaver(context);
        }

        Screensaver.get().restart = false;
    }

    static void getScreensaverPresentation(Context context) { // Ekran koruyucu sunumunu alır
        // A presentationId of 0 or less means no screensaver is configured and nothing is loaded.
        if (Screensaver.get().presentationId > 0) {

            if (Screensaver.get().isSurvey) {
                new Survey.TemplatesLoader(context, Screensaver.get().presentationId).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                new PageData.PageDataLoader(context, String.valueOf(Screensaver.get().presentationId)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
            // The loaders run in parallel on the thread pool. The restart below does not wait for
            // them to finish.
            new Presentation.PresentationLoader(context, String.valueOf(Screensaver.get().presentationId)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            if (Screensaver.get().restart) {
                restartScreensaverIfActive(context);
            }
        }
    }

    /**
     * Sends the power command through the management server. For example, device 42 powering off
     * calls "<protocol>://<domain>/Device/ExecuteCommand?id=42&commandid=19".
     */
    public static void SetDevicePowerViaTeosManage(boolean powerOn) {
        // Command 20 powers the device on, 19 powers it off
        int cmdId = powerOn ? 20 : 19;
        // Locale.ROOT keeps %d as ASCII digits whatever the device locale.
        String url = String.format(Locale.ROOT, "%s://%s/Device/ExecuteCommand?id=%d&commandid=%d", Player.get().UrlProtocol, Player.get().DomainName, Player.get().TeosDeviceId, cmdId);
        Log.i("TEOSLOGGING", "Calling " + url + " for power off/on");
        TaskRunner taskRunner = new TaskRunner();
        Map<String, String> header = new HashMap<String, String>();
        header.put("User-Agent", "GalleTorNativeAndroidPlayer");
        // The request runs off the calling thread and its response is ignored, so a failed call is
        // not reported here.
        taskRunner.executeAsync(() -> {
            HTTPRequest.httpRequest(url, "GET", null, header, "");
            return null;
        }, null);
    }
}
