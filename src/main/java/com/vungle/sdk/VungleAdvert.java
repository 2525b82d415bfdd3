/*
 * Runs a full-screen activity that steps through stages 1 to 3 and shows each stage's view in a
 * two-slot ViewFlipper, ending once the stage counter reaches 4. d() builds the view for the
 * current stage, skips stages whose view cannot be built, and alternates flipper slots. The stage
 * and start time survive recreation through the saved instance state. e() does the completion
 * reporting at most once, whether it is reached through back, an error or running out of stages.
 * Resume and window-focus flags gate calls on the current stage view.
 */
package com.vungle.sdk;

import android.app.Activity;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.ViewFlipper;

import java.util.ArrayList;

/**
 * VungleAdvert plays back Advert
 */
public class VungleAdvert extends Activity {

  private ViewFlipper d = null; // holds the stage views
  private int e_2 = 0; // flipper slot used for the next stage
  private Boolean[] f_2 = {false, false}; // whether a flipper slot holds a view
  private long h = Long.MIN_VALUE; // start time
  private boolean c = false; // finished and reported
    
  boolean i = false; // resumed
  boolean j = false; // has window focus
  int g; // current stage
  v b = null; // previous stage
  v a = null; // current stage view

  /**
   * Copies fields a, b and c of ay.d() into a new j, then passes a fresh j to ay.a before
   * returning the copy.
   */
  static j access$2200() {
    j record = new j();
    record.a = ay.d().a;
    record.b = ay.d().b;
    record.c = ay.d().c;
    ay.a(new j());
    return record;
  }

  static void access$2400(VungleAdvert advert, String value) {
    a_2 config = ay.a().e_2;
    // An empty value falls back to config.d, then to config.c. When config.d is used, config.c is
    // still passed to com.vungle.sdk.a.a.f.a.
    if (TextUtils.isEmpty(value)) {
      value = config.d;
      if (TextUtils.isEmpty(value)) {
        value = config.c;
      } else {
        String alternative = config.c;
        com.vungle.sdk.a.a.f.a();
        com.vungle.sdk.a.a.f.a(alternative);
      }
    }
    advert.runOnUiThread(new q(advert).a(value));
  }
 
  private static String a(String url)
  {
    // Null stays null, so a missing path reaches the stage constructor as null.
    if (url == null)
      return null;
    StringBuilder builder = new StringBuilder();
    builder.append("file://");
    builder.append(url);
    return builder.toString();
  }

  final void b() {
    // The counter stops at 4, which c() treats as finished.
    if (!c()) {
      g += 1;
    }
  }

  private boolean c() {
    return (g >= 4);
  }

  /**
   * Maps a stage number to a view. A constructor failure signalled by v.a yields null, and so do
   * stages 0 and 4 or higher, which makes d() move on.
   */
  private v a(int stage) {
    v result;
    
    switch (stage) {
      case 1:
        aj adSession = aj.e();
        if (adSession == null) {
          return null;
        }

        String webUrl = a(adSession.a.c());
        try {
          result = new x(this, webUrl, new r(this));
        } catch (v.a ex) {
          result = null;
        }
        break; 

      case 2:
        String videoUrl = aj.e().a.b();
        int width = ay.a().e_2.l;
        int height = ay.a().e_2.k;

        try {
          result = new y(
              this, videoUrl, width, height, new s(this));
        } catch (v.a ex) {
          result = null;
          break;
        }
        ((y) result).a(ak.F);
        break;
        
      case 3:
        String endUrl = a(aj.e().a.d()); 
        try {
          result = new w(
              this, endUrl, new t(this));
        } catch (v.a ex) {
          result = null;
        }
        break;

      default:
        result = null;
    }
    return result;
  }

  final void d() {
    v previous = null;
    // Keeps advancing until a stage yields a view, for example stage 1 failing and stage 2
    // succeeding leaves g at 2. Reaching 4 without a view reports and finishes.
    while (true) {
      previous = a;
      a = a(g);

      if (a != null) {
        break;
      }
      if (!c()) {
        b();
      } else {
        e();
        finish();
        return;
      }
    }

    b = previous;

    // Slots alternate 0, 1, 0, and a slot is cleared only if it already holds a view, so the view
    // just shown stays in the other slot.
    if (f_2[e_2]) {
      d.removeViewAt(e_2);
    }
    f_2[e_2] = true;

    d.addView(a.a(), e_2);
    d.setDisplayedChild(e_2);
    e_2 = 1 - e_2;
  }
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    try {
      getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); 
      if(savedInstanceState != null) {
        // A fresh start begins at 0 and b() moves it to stage 1, while a restored stage is used as
        // is.
        g = savedInstanceState.getInt("stage");
        h = savedInstanceState.getLong("start");
      } else {
        g = 0;
        h = SystemClock.elapsedRealtime();
        b();
      }
      
      ak.a(true);
      
      d = new m(this);
      d.setInAnimation(this, android.R.anim.slide_in_left);
      d.setOutAnimation(this, android.R.anim.fade_out);
      d.setAnimateFirstView(true);
      Animation inAnimation = d.getInAnimation();
      inAnimation.setAnimationListener(new u(this));
      requestWindowFeature(Window.FEATURE_NO_TITLE);
      setContentView(d);
      
      if (ba.f(ak.e()) != null) {
        // Forcing stage 4 makes d() find no view, so the activity reports and finishes at once.
        g = 4;
      }
      
      d();
    } catch (Throwable ex) {
      ay.a(ex);
      // Any setup failure goes through ay.a, then takes the same report-and-finish path as running
      // out of stages.
      g = 4;
      e();
      finish();
    }
  }
  
  @Override
  protected void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);
    savedInstanceState.putInt("stage", g);
    savedInstanceState.putLong("start", h);
  }
  
  @Override
  public void onBackPressed() {
    e();
    super.onBackPressed();
  }
  
  private void e() {
    // This flag makes a back press and the end of the stages report only once between them.
    if (!c) {
      long duration = SystemClock.elapsedRealtime() - h;
      c = true;
      
      ay.c().b = duration;
      ak.a(false);
      ak.k = true;
      
      al reporter = new al(ak.e());
      
      if(ak.i) {
        String value = e.t;

        ay.a(ay.c().a());
        
        ArrayList<j> records = 
             ay.c().d;

        // The scan keeps the last record's b and the largest c, starting from 0. Records with c
        // values 1500 and 3000 and a final b of 2500 give e.a(3.0, 2.5).
        double max = 0;
        double last = 0;
        
        for (j record : records) {
          last = record.b;
          max = record.c > max ? record.c : max; 
        }
        
        if ( records.size() > 0) {
          e.a(max / 1000, last / 1000 );
        }

        ay.a(new i());

        // When ba.e(reporter.b) is false, c is set to 5 before c() runs; otherwise a() runs.
        if (!ba.e(reporter.b)) {
          reporter.c = 5;
          reporter.c();
        } else {
          reporter.a();
        }
      }
      
      // A separate al instance runs b() whether or not ak.i is set.
      new al(ak.e()).b();
    }
  }
 
  @Override
  protected void onResume() {
    super.onResume();

    // The call happens only on entering the resumed-and-focused state, and onWindowFocusChanged
    // covers the case where focus arrives after resume.
    if (a != null && !i && j) {
        a.b();
    }
    i = true;
    VunglePub.onResume();
  }
  
  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
      super.onWindowFocusChanged(hasFocus);
      if (a != null) {
          if (i && !j && hasFocus) {
              a.b();
          }
      }
      j = hasFocus;
  }

  @Override
  protected void onPause() {
    super.onPause();
    if (a != null) {
      a.c();
    }
    i = false;
    VunglePub.onPause();
  }
  
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    boolean ret;
    
    if (g != 2) {
      // keys are only intercepted during the video stage
      ret = super.onKeyDown(keyCode, event);
      return ret; 
    }
    
    switch (keyCode) {
      case KeyEvent.KEYCODE_VOLUME_UP:
      case KeyEvent.KEYCODE_VOLUME_DOWN:
      case KeyEvent.KEYCODE_MUTE:
        ret = super.onKeyDown(keyCode, event);
        break;
        
      default:
        // When back is not allowed, every non-volume key is consumed. When it is allowed, back
        // records "back" and calls d() on the stage view cast to y, and other keys are still
        // consumed.
        boolean backAllowed =
            (ak.t && !ak.D) ||
            (ak.u && ak.D);

        if (!backAllowed) {
          ret = true;
        } else {
          if (keyCode == KeyEvent.KEYCODE_BACK) {
            y stage = (y) a;
            ay.c().a("back");
            stage.d();
          }
          ret = true;
        }
    }
    return ret;
  }

}
