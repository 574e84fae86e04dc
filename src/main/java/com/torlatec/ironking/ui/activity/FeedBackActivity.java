/*
 * Shows the feedback conversation for the user stored under "username" as a chat list, and lets
 * that user send text, a camera photo, a gallery image or a press-and-hold voice clip. Each send
 * goes through FeedBackManager, and the server's FeedBackTable reply is put at index 0 of
 * feedBackList by saveHistory, which also closes the loading dialog. Voice recording uses a touch
 * listener, a background timing thread and two main-thread Handlers that share volatile state
 * fields. The MP3Recorder end callback uploads the clip only when mSendVoice has been set by
 * stopRecord or by the 60-second limit. Older history is paged in when the list is scrolled to its
 * last item, using a page counter and the last loaded item's pubTime.
 */
package com.torlatec.ironking.ui.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.czt.mp3recorder.MP3Recorder;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.squareup.picasso.Picasso;
import com.torlatec.framework.actionbar.Action;
import com.torlatec.framework.actionbar.ActionBar;
import com.torlatec.framework.actionbar.ActionItem;
import com.torlatec.framework.utils.PreferenceUtils;
import com.torlatec.framework.volley.CallBack;
import com.torlatec.ironking.R;
import com.torlatec.ironking.bizz.FeedBackManager;
import com.torlatec.ironking.bizz.LoginManager;
import com.torlatec.ironking.model.FeedBackTable;
import com.torlatec.ironking.ui.BaseActivity;
import com.torlatec.ironking.util.BitmapZipUtils.BitmapZipUtils;
import com.torlatec.ironking.util.BitmapZipUtils.FileUtils;
import com.torlatec.ironking.util.CookieImageDownloader;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.Subscribe;

/**
 * 反馈界面
 */
public class FeedBackActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Title and back action are set in initView; the back action opens MainActivity first when
     * this activity is the root of its task.
     */
    @ViewInject(R.id.actionbar)
    ActionBar mActionBar;

    /**
     * Backed by feedBackList through MyRecyclerViewAdapter; the layout manager is reversed, so
     * index 0 (the newest item) is drawn at the bottom.
     */
    @ViewInject(R.id.recview_feedbacklist)
    private RecyclerView mRecyclerview;

    /**
     * Camera button: a click checks CAMERA permission on M+ and then calls photeStart, or waits
     * for request code 2.
     */
    @ViewInject(R.id.img_taking)
    private ImageView imgTaking;

    /**
     * Toggles between text input and the hold-to-record button; onClick casts getTag() to String
     * and calls equals on it, so the view needs a String tag before its first click.
     */
    @ViewInject(R.id.img_select)
    private ImageView imgSelect;

    /**
     * Gallery button: opens the image picker, with its result handled under RESULT_LOAD_IMAGE.
     */
    @ViewInject(R.id.img_getpit)
    private ImageView mImageGetPit;

    /**
     * Shown by startRecord only after the recorder starts; stopRecord hides it as INVISIBLE, and
     * the time-limit path hides it as GONE.
     */
    @ViewInject(R.id.voice_record_layout)
    //正在录音显示的布局
    private RelativeLayout mRecordLayout;

    /**
     * The three lights appear one second apart through mRecordLightHandler messages 0, 1 and 2,
     * and message 3 hides them all.
     */
    @ViewInject(R.id.voice_recordinglight_1)
    //正在录音的灯光
    private ImageView mRecordLight_1;

    @ViewInject(R.id.voice_recordinglight_2)
    //正在录音的灯光
    private ImageView mRecordLight_2;

    @ViewInject(R.id.voice_recordinglight_3)
    //正在录音的灯光
    private ImageView mRecordLight_3;

    @ViewInject(R.id.voice_record_progressbar)
    //正在录音的进度条
    private ProgressBar mRecordProgressBar;

    @ViewInject(R.id.voice_record_time)
    //正在录音的时间
    private TextView mRecordTime;

    /**
     * Its height is set in mRecordHandler message 1 from the sampled volume, in steps of
     * mMINVolume, up to mMAXVolume.
     */
    @ViewInject(R.id.voice_recording_volume)
    //正在录制的音量
    private ImageView mRecordVolume;

    /**
     * The text watcher swaps the send button background depending on whether this field is empty.
     */
    @ViewInject(R.id.deit_msg)
    private EditText mEditMsg;//反馈内容

    /**
     * Press-and-hold recorder: ACTION_DOWN starts recording and ACTION_UP stops it, through the
     * touch listener set in initBtnRecordingOnTouchListener.
     */
    @ViewInject(R.id.btn_recording)
    private Button mBtnRecording;//录音按钮

    @ViewInject(R.id.btn_send_text)
    private TextView mBtnSendText;//发送按钮

    /**
     * Footer spinner shown by the scroll listener while an older page loads; every loadHistory
     * callback hides it.
     */
    @ViewInject(R.id.rlayout_load_more)
    private RelativeLayout loadMore;

    /**
     * Shared list behind the adapter: sends and event-bus items are inserted at index 0, and older
     * history pages are appended at the end.
     */
    private List<FeedBackTable> feedBackList;

    /**
     * Built in initView and shut down in onDestroy; every image row in the list loads through it.
     */
    private Picasso picasso;

    /**
     * Request codes for startActivityForResult, separate from the permission request codes 1 to 3
     * used in onRequestPermissionsResult.
     */
    private static int RESULT_TAKE_IMAGE = 0;

    private static int RESULT_LOAD_IMAGE = 1;

    /**
     * Next history page to ask for; each call site passes pageIndex++, so the first load asks for
     * 1, the next for 2, and so on.
     */
    private int pageIndex = 1;

    /**
     * pubTime of the last item in the most recently loaded page, passed as a decimal string cursor
     * when the next page is requested.
     */
    private long lastTime;

    /**
     * The same path is used for every recording; the file is deleted once the server answers the
     * upload.
     */
    private String mRecordPath = FileUtils.getIconDir().getAbsolutePath() + "/record.mp3";//录音存放的路径

    /**
     * Built during field initialisation with mRecordPath, so the output path is fixed for the
     * activity's lifetime.
     */
    private MP3Recorder mRecorder = new MP3Recorder(mRecordPath);//录音所用的库

    /**
     * Volatile because the timing thread reads it while the UI thread and handlers write it.
     */
    private volatile int mRecord_State = RECORD_NO;//录音状态（0：没有录音 1：正在录音 2：已经录音）

    /**
     * Example: the first recording's thread holds count 1; if a second recording starts,
     * mRecord_Count becomes 2 and the old thread leaves its loop.
     */
    private volatile int mRecord_Count;//录音次数，计时线程只为自己那次录音计时

    private static final int RECORD_NO = 0;

    private static final int RECORD_ING = 1;

    private static final int RECORD_ED = 2;

    /**
     * The timing thread posts mRecordHandler message 0 once mRecord_Time reaches this value.
     */
    private static final int MAX_TIME = 60;//最大录制时间，单位秒

    /**
     * stopRecord discards clips whose time is at or below this value, so releasing at 2.0 s is
     * still too short.
     */
    private static final int MIN_TIME = 2;//最小录制时间，单位秒

    /**
     * Written by the timing thread every 200 ms from mRecorder.getVolume(), read by
     * mRecordHandler, and reset to 0 when recording stops.
     */
    private volatile double mRecord_Volume;//录音音量

    /**
     * Set true when a recording ends long enough; the recorder end callback clears it before
     * uploading, so each recording is submitted at most once, and onDestroy clears it too.
     */
    private boolean mSendVoice;//判断是否发送语音

    /**
     * Grows by 0.2 per 200 ms tick in the timing thread; after 10 ticks it is about 2.0, which
     * stopRecord still treats as too short.
     */
    private volatile float mRecord_Time;//录制时长

    /**
     * Pixel sizes from initVolume (4.5 dp and 65 dp): the minimum is the step unit for the volume
     * bar, and the maximum caps the bar and is also passed to the recorder.
     */
    private int mMINVolume, mMAXVolume;//最大、小音量

    /**
     * The camera writes the full-size photo here through EXTRA_OUTPUT; the file is deleted once
     * the compressed copy is made.
     */
    private String pictPath = FileUtils.getIconDir().getAbsolutePath() + "/image .jpg";

    //声音发射或者接收图标
    private ImageView mPlayView;

    //声音播放器
    private MediaPlayer mMediaPlayer = new MediaPlayer();

    /**
     * Kept so message 3 can cancel them; each stays null until its light has been shown at least
     * once.
     */
    private Animation mRecordLight_1_Animation, mRecordLight_2_Animation, mRecordLight_3_Animation;

    //音频的动画
    private AnimationDrawable animationDrawable;

    //音频的播放
    private boolean mPlayState;

    //录音图片的动画
    Handler mRecordLightHandler = new Handler() {
        // Messages 0 to 2 show lights 1 to 3 only while still recording, so a delayed message that
        // arrives after a stop shows nothing.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    if (mRecord_State == RECORD_ING) {
                        mRecordLight_1.setVisibility(View.VISIBLE);
                        mRecordLight_1_Animation = AnimationUtils.loadAnimation(FeedBackActivity.this, R.anim.feedback_anim_voice);
                        mRecordLight_1.setAnimation(mRecordLight_1_Animation);
                        mRecordLight_1_Animation.startNow();

                    }
                    break;
                case 1:
                    if (mRecord_State == RECORD_ING) {
                        mRecordLight_2.setVisibility(View.VISIBLE);
                        mRecordLight_2_Animation = AnimationUtils.loadAnimation(FeedBackActivity.this, R.anim.feedback_anim_voice);
                        mRecordLight_2.setAnimation(mRecordLight_2_Animation);
                        mRecordLight_2_Animation.startNow();
                    }
                    break;
                case 2:
                    if (mRecord_State == RECORD_ING) {
                        mRecordLight_3.setVisibility(View.VISIBLE);
                        mRecordLight_3_Animation = AnimationUtils.loadAnimation(FeedBackActivity.this, R.anim.feedback_anim_voice);
                        mRecordLight_3.setAnimation(mRecordLight_3_Animation);
                        mRecordLight_3_Animation.startNow();
                    }
                    break;
                case 3:
                    // The null checks skip lights whose animation was never created because
                    // recording stopped before their message arrived.
                    if (mRecordLight_1_Animation != null) {
                        mRecordLight_1.clearAnimation();
                        mRecordLight_1_Animation.cancel();
                        mRecordLight_1.setVisibility(View.GONE);
                    }
                    if (mRecordLight_2_Animation != null) {
                        mRecordLight_2.clearAnimation();
                        mRecordLight_2_Animation.cancel();
                        mRecordLight_2.setVisibility(View.GONE);
                    }
                    if (mRecordLight_3_Animation != null) {
                        mRecordLight_3.clearAnimation();
                        mRecordLight_3_Animation.cancel();
                        mRecordLight_3.setVisibility(View.GONE);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    //录音的进度条
    private Handler mRecordHandler = new Handler() {
        // Runs on the main thread: message 0 comes from the timing thread when the 60-second limit
        // is reached, and message 1 comes on each 200 ms tick.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                //时间到，停止录音
                case 0:
                    // Same steps as stopRecord, except the clip is always marked for sending,
                    // because reaching the limit is far above MIN_TIME. The state check makes
                    // repeated message 0 posts harmless.
                    if (mRecord_State == RECORD_ING) {
                        stopRecordLightAnimation();
                        mRecord_State = RECORD_ED;
                        mRecorder.stop();
                        mRecord_Volume = 0;
                        mSendVoice = true;
                        mRecordLayout.setVisibility(View.GONE);
                    }
                    break;
                //设置音量大小的图标和进度条时间
                case 1:
                    // Both show whole seconds by truncation, so 3.8 s displays as 3″.
                    mRecordProgressBar.setProgress((int) mRecord_Time);
                    mRecordTime.setText((int) mRecord_Time + "″");
                    ViewGroup.LayoutParams params = mRecordVolume.getLayoutParams();


                    // Volume bands map to bar heights in multiples of mMINVolume. For example, a
                    // volume of 500 lies between 400 and 800, giving 3 × mMINVolume (about 13.5
                    // dp), and anything above 28000 uses mMAXVolume.
                    if (mRecord_Volume < 2 * 100) {
                        params.height = mMINVolume;
                    } else if (mRecord_Volume > 2 * 100 && mRecord_Volume < 2 * 200) {
                        params.height = 2 * mMINVolume;
                    } else if (mRecord_Volume > 2 * 200 && mRecord_Volume < 2 * 400) {
                        params.height = 3 * mMINVolume;
                    } else if (mRecord_Volume > 2 * 400 && mRecord_Volume < 2 * 800) {
                        params.height = 4 * mMINVolume;
                    } else if (mRecord_Volume > 2 * 800 && mRecord_Volume < 2 * 1600) {
                        params.height = 5 * mMINVolume;
                    } else if (mRecord_Volume > 2 * 1600 && mRecord_Volume < 2 * 2500) {
                        params.height = 6 * mMINVolume;
                    } else if (mRecord_Volume > 2 * 2500 && mRecord_Volume < 2 * 3500) {
                        params.height = 7 * mMINVolume;
                    } else if (mRecord_Volume > 2 * 3500 && mRecord_Volume < 2 * 5000) {
                        params.height = 8 * mMINVolume;
                    } else if (mRecord_Volume > 2 * 5000 && mRecord_Volume < 14000) {
                        params.height = 9 * mMINVolume;
                    } else if (mRecord_Volume > 14000 && mRecord_Volume < 17000) {
                        params.height = 10 * mMINVolume;
                    } else if (mRecord_Volume > 17000 && mRecord_Volume < 20000) {
                        params.height = 11 * mMINVolume;
                    } else if (mRecord_Volume > 20000 && mRecord_Volume < 24000) {
                        params.height = 12 * mMINVolume;
                    } else if (mRecord_Volume > 24000 && mRecord_Volume < 28000) {
                        params.height = 13 * mMINVolume;
                    } else if (mRecord_Volume > 28000) {
                        params.height = mMAXVolume;
                    }
                    mRecordVolume.setLayoutParams(params);
                    break;
            }
        }
    };

    /**
     * Layout shown by this screen.
     */
    @Override
    public int onCreateResource() {
        return R.layout.activity_feedback;
    }

    /**
     * Sets up listeners and the reversed list, starts the first history load with an empty cursor,
     * then prepares recording. initVolume must run before initOverRecorderBack, because the latter
     * passes mMAXVolume to the recorder.
     */
    @Override
    public void initView(Bundle savedInstanceState) {

        mActionBar.setActionbarTitle("反馈");
        mActionBar.setHomeAction(new ActionItem(Action.ActionMode.Image, R.drawable.ic_actionbar_back_selector, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When nothing sits below this activity in its task, MainActivity is opened first,
                // so finishing does not leave the task empty.
                if (FeedBackActivity.this.isTaskRoot()) {
                    Intent intent = new Intent(FeedBackActivity.this, MainActivity.class);
                    startActivity(intent);
                }
                finish();
            }
        }));

        // Image rows load through CookieImageDownloader instead of the default downloader.
        picasso = new Picasso.Builder(mContext).downloader(new CookieImageDownloader(mContext)).build();

        feedBackList = new ArrayList<>();

        imgTaking.setOnClickListener(this);
        imgSelect.setOnClickListener(this);
        mImageGetPit.setOnClickListener(this);
        mBtnSendText.setOnClickListener(this);

        // Reverse layout puts position 0 at the bottom, so the newest item appears at the bottom
        // and scrolling up reaches higher indices, which hold older pages.
        linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        linearLayoutManager.setReverseLayout(true);
        mRecyclerview.setLayoutManager(linearLayoutManager);

        mAdapter = new MyRecyclerViewAdapter();
        mRecyclerview.setAdapter(mAdapter);
        mRecyclerview.addOnScrollListener(mOnScrollListener);
        // Asks for page 1 with an empty cursor and leaves pageIndex at 2.
        loadHistory(pageIndex++, "");

        initBtnRecordingOnTouchListener();
        initVolume();
        addTextChangedListener();
        initOverRecorderBack();
    }

    /**
     * Only the send button's look changes; a blank message is ignored in onClick, not blocked
     * here.
     */
    private void addTextChangedListener() {
        mEditMsg.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Empty text gets the inactive shape, and any text gets the login button selector.
                if (s.length() < 1) {
                    mBtnSendText.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_feedback_send));
                } else {
                    mBtnSendText.setBackgroundDrawable(getResources().getDrawable(R.drawable.login_btn_selector));
                }
            }
        });
    }

    /**
     * Returning false lets the Button handle the touch as well, which keeps isPressed() accurate;
     * onRequestPermissionsResult relies on that to check whether the finger is still down.
     */
    private void initBtnRecordingOnTouchListener() {

        mBtnRecording.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // ACTION_UP is checked first; a single event matches at most one branch.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    stopRecord();
                }
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    //检查录音权限
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                            // Request code 1; the result handler checks only grantResults[0], the
                            // RECORD_AUDIO entry.
                            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                        } else {
                            startRecord();
                        }
                    } else {
                        startRecord();
                    }
                }
                return false;
            }
        });
    }

    /**
     * Installs the end-of-recording callback once. It uploads only when mSendVoice is true and
     * clears the flag first, and the duration is sent as whole seconds, so 7.4 s becomes "7".
     */
    private void initOverRecorderBack() {
        mRecorder.setMAX_VOLUME(mMAXVolume);
        //录音结束时，将录音文件提交
        mRecorder.setOverRecorderBack(new MP3Recorder.OverRecorderBack() {
            @Override
            public void back() {
                if (mSendVoice) {
                    mSendVoice = false;
                    showLoadingDialog("提交中...");
                    FeedBackManager.getInstance().submitFile(PreferenceUtils.getString(FeedBackActivity.this.getApplicationContext(), "username", ""), String.valueOf((int) mRecord_Time), "https://m.service.example/mobile/feedback/voice.json", new File(mRecordPath), new CallBack<FeedBackTable>() {
                        @Override
                        public void callBack(FeedBackTable feedBack) {
                            // The local clip is deleted only after the server replies; saveHistory
                            // then shows the reply and closes the dialog.
                            BitmapZipUtils.deleteFile(mRecordPath);
                            saveHistory(feedBack);
                        }
                    });
                }
            }
        });
    }

    /**
     * Does nothing unless recording is in progress, so the extra call from onDestroy is harmless.
     * A short clip is reset to RECORD_NO with its UI cleared; a long enough one stays RECORD_ED
     * and is marked for sending.
     */
    private void stopRecord() {
        if (mRecord_State == RECORD_ING) {
            stopRecordLightAnimation();
            mRecord_State = RECORD_ED;
            mRecorder.stop();
            mRecord_Volume = 0;
            // For example, releasing at 1.8 s shows the "too short" toast and sends nothing, while
            // releasing at 2.4 s sends the clip.
            if (mRecord_Time <= MIN_TIME) {
                Toast toast = Toast.makeText(this, "按键时间过短！", Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();//录音时间过短的提示
                mRecord_State = RECORD_NO;
                mRecord_Time = 0;
                mRecordTime.setText("0″");
                mRecordProgressBar.setProgress(0);
                ViewGroup.LayoutParams params = mRecordVolume.getLayoutParams();
                params.height = 0;
                mRecordVolume.setLayoutParams(params);
                mSendVoice = false;
            } else {
                mSendVoice = true;
            }
            // Hidden as INVISIBLE here, whereas the time-limit path uses GONE.
            mRecordLayout.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Ignored while already recording, so repeated presses or a late permission grant cannot start
     * a second recorder. If start() throws IOException, the state goes back to RECORD_NO and no
     * timing thread is started.
     */
    private void startRecord() {
        if (mRecord_State != RECORD_ING) {
            startRecordLightAnimation();
            mRecord_State = RECORD_ING;
            try {
                mRecorder.start();
                mRecordLayout.setVisibility(View.VISIBLE);
            } catch (IOException e) {
                e.printStackTrace();
                mRecord_State = RECORD_NO;
                return;
            }
            // Each recording gets a new number, captured by its thread so that a thread from an
            // older recording can tell it is stale.
            final int count = ++mRecord_Count;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The elapsed time is reset inside the new thread, before its first tick.
                    mRecord_Time = 0;
                    // Leaves the loop when recording stops or a newer recording takes over.
                    while (mRecord_State == RECORD_ING && count == mRecord_Count) {
                        // At the limit the thread posts message 0 without sleeping, and may post
                        // several times before the handler changes the state; the handler's
                        // RECORD_ING check turns the extra posts into no-ops.
                        if (mRecord_Time >= MAX_TIME) {
                            mRecordHandler.sendEmptyMessage(0);
                        } else {
                            try {
                                // Ticks every 200 ms, so there are five updates per second and the
                                // 60-second limit is reached after about 300 ticks.
                                Thread.sleep(200);
                                // Checked again after waking, so a stale thread does not add time
                                // to a newer recording.
                                if (count != mRecord_Count) {
                                    break;
                                }
                                mRecord_Time += 0.2;
                                // Volume is sampled and the UI updated only while still recording;
                                // the tick itself has already been counted.
                                if (mRecord_State == RECORD_ING) {
                                    mRecord_Volume = mRecorder.getVolume();
                                    mRecordHandler.sendEmptyMessage(1);
                                }
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }).start();
        }
    }

    /**
     * Converts dp to pixels; for example, at density 2.0 the minimum is 9 px and the maximum is
     * 130 px.
     */
    private void initVolume() {
        mMINVolume = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4.5f, getResources().getDisplayMetrics());
        mMAXVolume = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 65f, getResources().getDisplayMetrics());
    }

    /**
     * Lights 1, 2 and 3 are scheduled at 0 s, 1 s and 2 s after recording starts.
     */
    private void startRecordLightAnimation() {
        mRecordLightHandler.sendEmptyMessageDelayed(0, 0);
        mRecordLightHandler.sendEmptyMessageDelayed(1, 1 * 1000);
        mRecordLightHandler.sendEmptyMessageDelayed(2, 2 * 1000);
    }

    /**
     * Clears all three lights on the main thread through message 3.
     */
    private void stopRecordLightAnimation() {
        mRecordLightHandler.sendEmptyMessage(3);
    }

    /**
     * The camera saves the full-size image to pictPath through a file Uri; onActivityResult picks
     * it up under RESULT_TAKE_IMAGE.
     */
    private void photeStart() {
        Intent intentPhote = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        Uri uri = Uri.fromFile(new File(pictPath));
        //指定存储路径，这样就可以保存原图了
        intentPhote.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        startActivityForResult(intentPhote, RESULT_TAKE_IMAGE);
    }

    /**
     * Permission request codes are 1 for hold-to-record, 2 for the camera and 3 for the gallery.
     * Each branch checks only grantResults[0], the first permission in its requested array.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == 1) {
            //按住录音：授权时手指已离开按钮就不录音
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && mBtnRecording.isPressed()) {
                startRecord();
            }
        } else if (requestCode == 2) {
            // Camera permission granted, so the capture starts straight away.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                photeStart();
            }
        } else if (requestCode == 3) {
            // Builds the same picker intent as the img_getpit click.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(intent, RESULT_LOAD_IMAGE);
            }
        }
    }

    /**
     * Handles two image sources: the camera file at pictPath and a gallery item resolved through
     * MediaStore. Both compress with getsaveimage, submit to the image endpoint with a null
     * duration, and delete the compressed copy once the server replies.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The camera original is deleted right after compression, before the upload; any exception
        // in this block closes the dialog and shows the failure toast.
        if (requestCode == RESULT_TAKE_IMAGE && resultCode == RESULT_OK) {
            try {
                showLoadingDialog("提交中...");
                // Returns the path of the compressed copy that is uploaded.
                String zipPitPath = BitmapZipUtils.getsaveimage(pictPath);
                BitmapZipUtils.deleteFile(pictPath);
                FeedBackManager.getInstance().submitFile(PreferenceUtils.getString(FeedBackActivity.this.getApplicationContext(), "username", ""), null, "https://m.service.example/mobile/feedback/image.json", new File(zipPitPath), new CallBack<FeedBackTable>() {
                    @Override
                    public void callBack(FeedBackTable feedBack) {
                        BitmapZipUtils.deleteFile(zipPitPath);
                        saveHistory(feedBack);
                    }
                });
            } catch (Exception e1) {
                dismissLoadingDialog();
                Toast toast = Toast.makeText(this, "图片发送失败", Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        } else if (requestCode == RESULT_LOAD_IMAGE && resultCode == RESULT_OK && null != data) {
            // Resolves the picked content Uri to a file path through the DATA column; the path
            // stays null if the cursor is null, has no row, or lacks that column.
            Uri selectedImage = data.getData();
            String[] filePathColumn = {MediaStore.Images.Media.DATA};
            Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
            String mPicturePath = null;
            if (cursor != null) {
                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                if (cursor.moveToFirst() && columnIndex != -1) {
                    mPicturePath = cursor.getString(columnIndex);
                }
                cursor.close();
            }
            //没有路径，或路径下的文件读不出图片
            String zipPitPath = mPicturePath == null ? null : BitmapZipUtils.getsaveimage(mPicturePath);
            if (zipPitPath == null) {
                Toast toast = Toast.makeText(this, "图片发送失败", Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                return;
            }
            showLoadingDialog("提交中...");
            FeedBackManager.getInstance().submitFile(PreferenceUtils.getString(FeedBackActivity.this.getApplicationContext(), "username", ""), null, "https://m.service.example/mobile/feedback/image.json", new File(zipPitPath), new CallBack<FeedBackTable>() {
                @Override
                public void callBack(FeedBackTable feedBack) {
                    BitmapZipUtils.deleteFile(zipPitPath);
                    saveHistory(feedBack);
                }
            });
        }
    }

    /**
     * Puts the new item at index 0, which the reversed layout shows at the bottom, then scrolls
     * there. It also closes the loading dialog opened by the sender, including for event-bus
     * items.
     */
    private void saveHistory(FeedBackTable feedBack) {
        feedBackList.add(0, feedBack);
        mAdapter.notifyDataSetChanged();
        dismissLoadingDialog();
        mRecyclerview.smoothScrollToPosition(0);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_select:
                // Tag "yuyin" means text mode is showing; a tap switches to the record button and
                // sets the tag to "wenzi", and the next tap switches back.
                if (((String) imgSelect.getTag()).equals("yuyin")) {
                    imgSelect.setTag("wenzi");
                    imgSelect.setImageResource(R.mipmap.rc_ic_jianpan);
                    mBtnRecording.setVisibility(View.VISIBLE);
                    mEditMsg.setVisibility(View.GONE);
                    mBtnSendText.setVisibility(View.GONE);
                } else {
                    mBtnRecording.setVisibility(View.GONE);
                    mEditMsg.setVisibility(View.VISIBLE);
                    mBtnSendText.setVisibility(View.VISIBLE);
                    imgSelect.setTag("yuyin");
                    imgSelect.setImageResource(R.mipmap.rc_ic_record);
                }
                break;
            case R.id.img_taking:
                //检查拍照权限
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        // Request code 2; only the first result, CAMERA, decides whether
                        // photeStart runs.
                        requestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.MOUNT_UNMOUNT_FILESYSTEMS}, 2);
                    } else {
                        photeStart();
                    }
                } else {
                    photeStart();
                }
                break;
            case R.id.img_getpit:
                //检查相册权限
                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        // Request code 3; the picker opens only if the first entry in this array,
                        // CAMERA, is granted.
                        requestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.MOUNT_UNMOUNT_FILESYSTEMS}, 3);
                    } else {
                        startActivityForResult(intent, RESULT_LOAD_IMAGE);
                    }
                } else {
                    startActivityForResult(intent, RESULT_LOAD_IMAGE);
                }
                break;
            case R.id.btn_send_text:
                // Trimmed, so whitespace-only text does nothing and no dialog is shown.
                String msgInfo = mEditMsg.getText().toString().trim();
                if (!msgInfo.equals("")) {
                    showLoadingDialog("提交中...");
                    FeedBackManager.getInstance().submitText(PreferenceUtils.getString(this.getApplicationContext(), "username", ""), msgInfo, new CallBack<FeedBackTable>() {
                        @Override
                        public void callBack(FeedBackTable feedBackTable) {
                            // The input is cleared only after the server replies, so text remains
                            // in the field while the request is pending.
                            mEditMsg.setText("");
                            saveHistory(feedBackTable);
                        }
                    });
                }
                break;
        }
    }

    /* 以下是列表加载分页 */

    private MyRecyclerViewAdapter mAdapter;

    /**
     * Shared with the scroll listener, which reads the last visible position from it.
     */
    private LinearLayoutManager linearLayoutManager;

    /**
     * Requests one history page for the stored user. A non-empty reply is appended after the
     * existing items and updates lastTime from its last item. A null reply, or one shorter than
     * FEEDBACKTABLE_LIMIT, turns paging off, and the footer spinner is hidden in every case.
     */
    private void loadHistory(int page, String lasttime) {
        FeedBackManager.getInstance().getForpage(PreferenceUtils.getString(this.getApplicationContext(), "username", ""), page, lasttime, new CallBack<List<FeedBackTable>>() {
            @Override
            public void callBack(List<FeedBackTable> feedBacks) {
                if (feedBacks != null && feedBacks.size() != 0) {
                    lastTime = feedBacks.get(feedBacks.size() - 1).getPubTime();
                    feedBackList.addAll(feedBacks);
                    mAdapter.notifyDataSetChanged();
                }
                // A full page leaves paging on; a null or short page switches it off, and nothing
                // in this class switches it back on.
                if (feedBacks == null || feedBacks.size() < FeedBackManager.FEEDBACKTABLE_LIMIT) {
                    mAdapter.isShowFooter(false);
                }
                loadMore.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Tracks the last visible position while scrolling. When scrolling settles on the final item,
     * which is the top of the screen because of the reversed layout, and paging is still on, it
     * shows the spinner and loads the next page.
     */
    private RecyclerView.OnScrollListener mOnScrollListener = new RecyclerView.OnScrollListener() {

        private int lastVisibleItem;

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            // For example, with 20 items, loading is triggered when scrolling stops with position
            // 19 visible.
            if (newState == RecyclerView.SCROLL_STATE_IDLE
                    && lastVisibleItem + 1 == mAdapter.getItemCount()
                    && mAdapter.isShowFooter()) {
                loadMore.setVisibility(View.VISIBLE);
                // Keeps the oldest loaded item in view while the spinner shows.
                mRecyclerview.scrollToPosition(mAdapter.getItemCount() - 1);
                // Passes the current page and then increments it, and sends lastTime as the cursor
                // string.
                loadHistory(pageIndex++, String.valueOf(lastTime));
            }
        }
    };

    /**
     * Any FeedBackTable delivered by EventBus to this subscriber is added as the newest item
     * through saveHistory.
     */
    @Subscribe
    public void onEventMainThread(FeedBackTable feedBackTable) {
        saveHistory(feedBackTable);
    }

    /**
     * Same task-root handling as the action bar's back action.
     */
    @Override
    public void onBackPressed() {
        if (isTaskRoot()) {
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
        }
        super.onBackPressed();
    }

    /**
     * Stops and releases the shared player, stops any recording in progress, and clears mSendVoice
     * so no upload starts afterwards; the Picasso instance is shut down last.
     */
    @Override
    protected void onDestroy() {
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            mPlayState = false;
            mMediaPlayer.stop();
        }
        mMediaPlayer.release();
        stopRecord();
        // Cleared after stopRecord, because stopRecord sets the flag true for clips longer than
        // MIN_TIME.
        mSendVoice = false;
        picasso.shutdown();
        super.onDestroy();
    }

    /**
     * Each row's view type is chosen from its userType and msgType. No footer row is ever added:
     * getItemCount is the list size, and mShowFooter only gates paging.
     */
    private class MyRecyclerViewAdapter extends RecyclerView.Adapter {

        /**
         * Starts true; loadHistory sets it false after a short page, and the scroll listener reads
         * it.
         */
        private boolean mShowFooter = true;

        private static final int TYPE_SEND_CODE = 0;
        private static final int TYPE_SEND_IMG_CODE = 1;
        private static final int TYPE_SEND_VIDEO_CODE = 2;
        private static final int TYPE_RECEIVE_CODE = 3;
        private static final int TYPE_RECEIVE_IMG_CODE = 4;
        private static final int TYPE_RECEIVE_VIDEO_CODE = 5;
        /**
         * Returned for any userType and msgType pair not matched in getItemViewType.
         */
        private static final int TYPE_HEANDER_CODE = 6;

        /**
         * userType 2 maps to the TYPE_SEND_ types and userType 1 to the TYPE_RECEIVE_ types;
         * msgType 1, 2 and 3 pick text, image or the _VIDEO_ types. For example, userType 1 with
         * msgType 2 gives TYPE_RECEIVE_IMG_CODE.
         */
        @Override
        public int getItemViewType(int position) {
            if (feedBackList.get(position).getUserType() == 2) {
                if (feedBackList.get(position).getMsgType() == 1) {
                    return TYPE_SEND_CODE;
                } else if (feedBackList.get(position).getMsgType() == 2) {
                    return TYPE_SEND_IMG_CODE;
                } else if (feedBackList.get(position).getMsgType() == 3) {
                    return TYPE_SEND_VIDEO_CODE;
                }
            } else if (feedBackList.get(position).getUserType() == 1) {
                if (feedBackList.get(position).getMsgType() == 1) {
                    return TYPE_RECEIVE_CODE;
                } else if (feedBackList.get(position).getMsgType() == 2) {
                    return TYPE_RECEIVE_IMG_CODE;
                } else if (feedBackList.get(position).getMsgType() == 3) {
                    return TYPE_RECEIVE_VIDEO_CODE;
                }
            }
            return TYPE_HEANDER_CODE;
        }


        /**
         * Each type gets an empty anonymous ViewHolder around its inflated layout; binding looks
         * children up by id every time.
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v;
            RecyclerView.ViewHolder holder = null;
            if (viewType == TYPE_SEND_CODE) {
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.im_item_left_text, parent, false);
                holder = new RecyclerView.ViewHolder(v) {
                };
            } else if (viewType == TYPE_SEND_IMG_CODE) {
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.im_item_left_img, parent, false);
                holder = new RecyclerView.ViewHolder(v) {
                };
            } else if (viewType == TYPE_SEND_VIDEO_CODE) {
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.im_item_left_voice, parent, false);
                holder = new RecyclerView.ViewHolder(v) {
                };
            } else if (viewType == TYPE_RECEIVE_CODE) {
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.im_itm_right_text, parent, false);
                holder = new RecyclerView.ViewHolder(v) {
                };
            } else if (viewType == TYPE_RECEIVE_IMG_CODE) {
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.im_itm_right_img, parent, false);
                holder = new RecyclerView.ViewHolder(v) {
                };
            } else if (viewType == TYPE_RECEIVE_VIDEO_CODE) {
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.im_itm_right_voice, parent, false);
                holder = new RecyclerView.ViewHolder(v) {
                };
            }
            return holder;
        }

        /**
         * Binds by view type: text rows set the message, image rows load a thumbnail, and voice
         * rows show the duration and wire up playback.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            if (getItemViewType(position) == TYPE_SEND_CODE || getItemViewType(position) == TYPE_RECEIVE_CODE) {
                TextView txt = (TextView) holder.itemView.findViewById(R.id.txt_left);
                txt.setText(feedBackList.get(position).getMsgInfo());
            } else if (getItemViewType(position) == TYPE_SEND_IMG_CODE || getItemViewType(position) == TYPE_RECEIVE_IMG_CODE) {
                final ImageView img = (ImageView) holder.itemView.findViewById(R.id.img_pit);
                // msgInfo is used as the file name under the stored user's folder in the uploads
                // path.
                String imgPath = "https://m.service.example/im/uploads/" + PreferenceUtils.getString(FeedBackActivity.this.getApplicationContext(), "username", "") + "/" + feedBackList.get(position).getMsgInfo();
                // Loads an 80 × 80 centre-cropped thumbnail, using the same drawable for the
                // placeholder and the error image.
                picasso.load(imgPath).placeholder(R.mipmap.rc_grid_image_error).error(R.mipmap.rc_grid_image_error).resize(80, 80).centerCrop().into(img);
                img.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens PictureActivity with the same full URL under the "urlphotos"
                        // extra.
                        Intent intent = new Intent(FeedBackActivity.this, PictureActivity.class);
                        intent.putExtra("urlphotos", "https://m.service.example/im/uploads/" + PreferenceUtils.getString(FeedBackActivity.this.getApplicationContext(), "username", "") + "/" + feedBackList.get(position).getMsgInfo());
                        FeedBackActivity.this.startActivity(intent);
                    }
                });
            } else if (getItemViewType(position) == TYPE_SEND_VIDEO_CODE || getItemViewType(position) == TYPE_RECEIVE_VIDEO_CODE) {
                final LinearLayout mllayoutAir = (LinearLayout) holder.itemView.findViewById(R.id.llayout_air);
                final ImageView img = (ImageView) holder.itemView.findViewById(R.id.img_pit);
                TextView mTextTime = (TextView) holder.itemView.findViewById(R.id.txt_time);
                // Adds one space per second to widen the bubble, capped at 31, since the loop
                // breaks after appending at i == 30. For example, 5 s gives 5 spaces plus "5″",
                // and 45 s gives 31 spaces plus "45″".
                StringBuffer sb = new StringBuffer();
                int mtime = feedBackList.get(position).getVoiceTime();
                for (int i = 0; i < mtime; i++) {
                    sb.append(" ");
                    if (i == 30)
                        break;
                }
                sb.append(mtime);
                mTextTime.setText(sb.toString() + "″");
                mllayoutAir.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // While mPlayState is false, a tap starts this row's clip. While it is
                        // true, only a tap on the same row's icon during actual playback stops it;
                        // taps on other rows, or during preparation, do nothing.
                        if (!mPlayState) {
                            try {
                                mPlayView = img;
                                // The row icon's drawable must be an AnimationDrawable; a failed
                                // cast is caught by the handler below.
                                animationDrawable = (AnimationDrawable) mPlayView.getDrawable();
                                animationDrawable.start();
                                // Resets the shared player so a new data source can be set, even
                                // after an earlier clip.
                                mMediaPlayer.reset();
                                Map<String, String> options = new HashMap<>();
                                // LoginManager's cookie is sent as a Cookie header with the media
                                // request.
                                options.put("Cookie", LoginManager.getInstance().getCookie());
                                String mediaPath = "https://m.service.example/im/uploads/" + PreferenceUtils.getString(FeedBackActivity.this.getApplicationContext(), "username", "") + "/" + feedBackList.get(position).getMsgInfo();
                                mMediaPlayer.setDataSource(mContext, Uri.parse(mediaPath), options);
                                mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                                    @Override
                                    public void onPrepared(MediaPlayer mp) {
                                        mMediaPlayer.start();
                                    }
                                });
                                //异步准备时网络出错不会进到下面的catch，在这里提示
                                mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                                    @Override
                                    public boolean onError(MediaPlayer mp, int what, int extra) {
                                        // Returning true marks the error as handled, so the
                                        // completion listener is not called as well.
                                        mPlayState = false;
                                        stopPlayAnimation(position);
                                        Toast toast = Toast.makeText(FeedBackActivity.this, "请连接网络", Toast.LENGTH_SHORT);
                                        toast.setGravity(Gravity.CENTER, 0, 0);
                                        toast.show();
                                        return true;
                                    }
                                });
                                // Returns immediately; playback begins in onPrepared.
                                mMediaPlayer.prepareAsync();
                                // Set only after setDataSource and prepareAsync have not thrown,
                                // so a failure leaves the player idle.
                                mPlayState = true;
                                mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                    @Override
                                    public void onCompletion(MediaPlayer mp) {
                                        // At the end of a clip, the player is stopped, the flag
                                        // cleared and the row's still icon restored.
                                        mMediaPlayer.stop();
                                        mPlayState = false;
                                        stopPlayAnimation(position);
                                    }
                                });
                            } catch (Exception e) {
                                Toast toast = Toast.makeText(FeedBackActivity.this, "请连接网络", Toast.LENGTH_SHORT);
                                toast.setGravity(Gravity.CENTER, 0, 0);
                                toast.show();
                                // May still be null if no animation has ever been assigned.
                                if (animationDrawable != null) {
                                    stopPlayAnimation(position);
                                }
                                e.printStackTrace();
                            }
                        } else if (mMediaPlayer != null && mPlayView != null && mPlayView == img && mMediaPlayer.isPlaying()) {
                            if (animationDrawable != null) {
                                stopPlayAnimation(position);
                            }
                            mPlayState = false;
                            mMediaPlayer.stop();
                        }
                    }
                });
            }
        }

        /**
         * Stops the voice animation and puts back the row's still icon.
         */
        private void stopPlayAnimation(int position) {
            // Stops the shared animationDrawable and resets mPlayView, which both belong to the
            // row last played; position only picks which still icon to set.
            animationDrawable.stop();
            if (getItemViewType(position) == TYPE_SEND_VIDEO_CODE) {
                mPlayView.setImageResource(R.drawable.im_animation_send_video);
            } else {
                mPlayView.setImageResource(R.drawable.im_animation_recive_video);
            }
        }

        /**
         * The row count equals the list size, with no extra footer row.
         */
        @Override
        public int getItemCount() {
            return feedBackList.size();
        }

        /**
         * The only caller, loadHistory, passes false, which ends paging.
         */
        public void isShowFooter(boolean showFooter) {
            this.mShowFooter = showFooter;
        }

        public boolean isShowFooter() {
            return mShowFooter;
        }
    }
}
