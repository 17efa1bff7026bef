/*
 * Shows a "tell friends" screen with two share buttons. The Twitter button opens a view intent for
 * a URI taken from a string resource. The Facebook button creates the shared facebook session on
 * first use from the key-store id, and loads any stored token from private preferences. If that
 * session is valid it requests "me" at once; otherwise it authorizes first, saves the token, and
 * then makes the same request. The request listener reads the user's id, hides the progress
 * indicator, and opens a stream.publish dialog addressed to that id.
 */
package com.valdedex.pingme;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.Toast;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.Util;
import com.flurry.android.FlurryAgent;
import com.valdedex.pingme.utils.CommonUtils;
import com.valdedex.pingme.utils.Logger;
import com.valdedex.pingme.utils.SharedPreferencesHelper;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

import org.json.JSONException;

public class TellFriendActivity extends CommonActivity {
  /**
   * Stays null until the first Facebook click finds an id in the key store; onActivityResult,
   * getFaceBookId and writeOnWall all read it, and the last two run only after it is set.
   */
  private Facebook facebook;
  /**
   * KEY names the private preferences file holding the session; TOKEN and EXPIRES are the entry
   * names that save and restore use inside it.
   */
  private static final String KEY = "facebook-session";
  private static final String TOKEN = "access_token";
  private static final String EXPIRES = "expires_in";

  /**
   * This screen reacts to no handler messages, so the hook is left empty.
   */
  @Override
  protected void handleMessageActivity(Message msg) {
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.tell_friends_layout);

    // Any failure while decoding or tiling the pattern is only logged, and the layout keeps its
    // default background.
    try {
      Bitmap b = BitmapFactory.decodeResource(getResources(),
        R.drawable.bg_pattern);
      BitmapDrawable bg = new BitmapDrawable(getResources(), b);
      bg.setDither(true);
      bg.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);

      View mainLayout = findViewById(R.id.root_layout);
      // The background is set only when the layout actually contains root_layout.
      if (mainLayout != null) {
        //noinspection deprecation
        mainLayout.setBackgroundDrawable(bg);
      }

    } catch (Exception e) {
      Logger.info(this, "" + e.getMessage());
    }
    setTitleText(R.string.tell_friends_title);

    findViewById(R.id.tell_via_twitter).setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          FlurryAgent.logEvent("[Viral] Tell Friends via Twitter");

          // The string resource is parsed as a URI, so whichever installed app handles that URI
          // receives the share.
          Intent i = new Intent(
            Intent.ACTION_VIEW,
            Uri.parse(getResources().getString(
              R.string.tell_a_friend_via_twitter)));

          // When no app can handle the intent, only a stack trace is printed and the user sees
          // nothing.
          try {
            startActivity(i);
          } catch (ActivityNotFoundException e) {
            e.printStackTrace();
          }
        }
      });

        findViewById(R.id.tell_via_facebook).setOnClickListener(
                new View.OnClickListener() {
                    @SuppressWarnings("deprecation")
                    @Override
                    public void onClick(View v) {

                        FlurryAgent.logEvent("[Viral] Tell Friends via FB");

                        // The session is built once and reused on later clicks; with no id in the
                        // key store the screen closes instead.
                        if (facebook == null) {
                            final String KEY_FACEBOOK = "fb_id";
                            String faceBookId = CommonUtils.getFromKeyStore(KEY_FACEBOOK);

                            if (faceBookId != null) {
                                facebook = new Facebook(faceBookId);
                            } else {
                                finish();
                                return;
                            }
                        }

                        // Restoring on every click replaces the in-memory token with the stored
                        // one, so a token saved by an earlier authorization lets the login step be
                        // skipped.
                        restore(facebook);

                        if (facebook.isSessionValid()) {
                            showProgress(getString(R.string.scan_contacts), false);
                            getFaceBookId();

                        } else {
                            // The login result comes back through onActivityResult, which hands it
                            // to authorizeCallback, and that in turn calls this listener.
                            facebook.authorize(TellFriendActivity.this,
                                    new Facebook.DialogListener() {
                                        @Override
                                        public void onComplete(Bundle values) {
                                            // The token is persisted before the request, so the
                                            // next click's restore finds a valid session.
                                            save(facebook);
                                            SharedPreferencesHelper preferencesHelper = SharedPreferencesHelper
                                                    .getInstance(TellFriendActivity.this);
                                            preferencesHelper.putPreference(
                                                    "facebook_registration", true);

                                            showProgress(
                                                    getString(R.string.scan_contacts),
                                                    false);
                                            getFaceBookId();
                                        }

                                        // On error or cancel, progress was never shown, so these
                                        // callbacks only log.
                                        @Override
                                        public void onFacebookError(
                                                FacebookError error) {
                                            Logger.error(this, ""
                                                    + error.getMessage());
                                        }

                                        @Override
                                        public void onError(DialogError e) {
                                            Logger.error(this, "" + e.getMessage());
                                        }

                                        @Override
                                        public void onCancel() {
                                            Logger.info(this, "Cancel");
                                        }
                                    });
                        }
                    }
                });

  }

  @SuppressWarnings("deprecation")
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Only this request code is forwarded to the SDK, and only once the session exists; all other
    // results go to the superclass.
    if (requestCode == 32665) {
      if (facebook != null) {
        facebook.authorizeCallback(requestCode, resultCode, data);
      }
    } else {
      super.onActivityResult(requestCode, resultCode, data);
    }
  }

  @SuppressWarnings("deprecation")
  public boolean save(Facebook session) {
    // store to application preference
    SharedPreferences.Editor editor = getSharedPreferences(KEY, Context.MODE_PRIVATE).edit();
    editor.putString(TOKEN, session.getAccessToken());
    editor.putLong(EXPIRES, session.getAccessExpires());
    // commit writes synchronously and returns whether the write succeeded.
    return editor.commit();
  }

  @SuppressWarnings("deprecation")
  public boolean restore(Facebook session) {
    // load from application preference
    SharedPreferences savedSession = getSharedPreferences(KEY, Context.MODE_PRIVATE);
    // When nothing is stored, the token becomes null and the expiry 0, which leaves the session
    // invalid.
    session.setAccessToken(savedSession.getString(TOKEN, null));
    session.setAccessExpires(savedSession.getLong(EXPIRES, 0));
    return session.isSessionValid();
  }

  @SuppressWarnings("deprecation")
  private void getFaceBookId() {
    // The runner performs the "me" request off the main thread, so every listener callback moves
    // its UI work back to the main thread.
    AsyncFacebookRunner asyncRunner = new AsyncFacebookRunner(facebook);
    asyncRunner.request("me", new UserDataRequestListener());
  }

  public class UserDataRequestListener implements AsyncFacebookRunner.RequestListener {
    @Override
    public void onComplete(String response, Object state) {
      try {

        // An error payload makes parseJson throw FacebookError, and a reply without "id" throws
        // JSONException; both cases are handled below.
        final String id = Util.parseJson(response).getString("id");

        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            // Progress is hidden before the dialog opens, so the spinner does not sit over it.
            hideProgress();
            writeOnWall( id);
          }
        });
      } catch (JSONException e) {
        // Every failure path posts hideProgress, so the indicator shown before the request is
        // always dismissed.
        Logger.error(this, "JSON Error in response");
        getHandler().post(new Runnable() {
          @Override
          public void run() {
            hideProgress();
          }
        });
      } catch (FacebookError e) {
        Logger.error(this, "Facebook Error: " + e.getMessage());

        getHandler().post(new Runnable() {
          @Override
          public void run() {
            hideProgress();
          }
        });
      }
    }

    /**
     * The transport failures below are not logged; they only clear the progress indicator.
     */
    @Override
    public void onIOException(IOException e, Object state) {
      getHandler().post(new Runnable() {
        @Override
        public void run() {
          hideProgress();
        }
      });
    }

    @Override
    public void onFileNotFoundException(FileNotFoundException e, Object state) {
      getHandler().post(new Runnable() {
        @Override
        public void run() {
          hideProgress();
        }
      });
    }

    @Override
    public void onMalformedURLException(MalformedURLException e, Object state) {
      getHandler().post(new Runnable() {
        @Override
        public void run() {
          hideProgress();
        }
      });
    }

    @Override
    public void onFacebookError(FacebookError e, Object state) {
      getHandler().post(new Runnable() {
        @Override
        public void run() {
          hideProgress();
        }
      });
    }
  }

  /**
   * Because the "to" value comes from the "me" request, the dialog targets the user's own wall.
   * The app id is read again from the key store, and the link and description come from resources.
   */
  @SuppressWarnings("deprecation")
  public void writeOnWall(final String userId) {

    // The work is posted to the activity handler so the dialog is built on the thread that owns
    // the views.
    getHandler().post(new Runnable() {
      @Override
      public void run() {
        String faceBookId = CommonUtils.getFromKeyStore("fb_id");
        Bundle parameters = new Bundle();
        parameters.putString("to", userId);
        parameters.putString("app_id", faceBookId);
        parameters.putString("link",
          getResources().getString(R.string.pingme_url));
        parameters.putString("picture",
          "http://images.example/app_icon.png");
        parameters.putString(
          "description",
          getResources().getString(R.string.self_wall_i_am_using_pingme));
        parameters.putString("to", userId);
        facebook.dialog(TellFriendActivity.this, "stream.publish",
          parameters, new FaceBookDialogListener());
      }
    });
  }

  /**
   * A completed or cancelled dialog is only logged; SDK and dialog errors also show a short toast.
   */
  class FaceBookDialogListener implements Facebook.DialogListener {
    @Override
    public void onComplete(Bundle values) {
      Logger.info(this, "Complete");
    }

    @Override
    public void onFacebookError(FacebookError e) {
      Logger.info(this, "FacebookError");
      showToast(getResources().getString(R.string.facebook_error),
        Toast.LENGTH_SHORT);
    }

    @Override
    public void onError(DialogError e) {
      Logger.info(this, "Dialog Complete");
      showToast(getResources().getString(R.string.facebook_error),
        Toast.LENGTH_SHORT);
    }

    @Override
    public void onCancel() {
      Logger.info(this, "Cancel");
    }
  }

}
