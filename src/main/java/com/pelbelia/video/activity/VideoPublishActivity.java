/*
 * Screen that takes a title and publishes a recorded video. forward() packs the path, save type
 * and music id into the intent, and the button handler reads them back and sends them with the
 * trimmed title through VideoHttpUtil.publishVideo. A blank title is refused with a toast before
 * any request is made. A reply with code 0 shows success and closes the screen, and any other code
 * shows the server's msg.
 */
package com.pelbelia.video.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.pelbelia.common.http.HttpCallback;
import com.pelbelia.main.R;
import com.pelbelia.video.http.VideoHttpUtil;

/**
 * 发布短视频：输入标题后发布到服务器。
 */
public class VideoPublishActivity extends Activity {

    /**
     * These extra keys are shared by forward() and the click handler; changing only one side makes
     * the reads fall back to null or 0.
     */
    private static final String VIDEO_PATH = "videoPath";
    private static final String SAVE_TYPE = "saveType";
    private static final String MUSIC_ID = "musicId";

    public static void forward(Context context, String videoPath, int saveType, int musicId) {
        Intent intent = new Intent(context, VideoPublishActivity.class);
        intent.putExtra(VIDEO_PATH, videoPath);
        intent.putExtra(SAVE_TYPE, saveType);
        intent.putExtra(MUSIC_ID, musicId);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_publish);
        final EditText editTitle = findViewById(R.id.edit_title);
        findViewById(R.id.btn_publish_video).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Because of the trim, a title made only of spaces counts as empty.
                String title = editTitle.getText().toString().trim();
                if (title.isEmpty()) {
                    Toast.makeText(VideoPublishActivity.this, R.string.video_title_empty, Toast.LENGTH_SHORT).show();
                    return;
                }
                Intent intent = getIntent();
                // Extras are read at click time from the launching intent. Missing ints default to
                // 0, and a missing path becomes null, which request() then leaves out of the form.
                VideoHttpUtil.publishVideo(title, intent.getStringExtra(VIDEO_PATH), intent.getIntExtra(SAVE_TYPE, 0),
                        intent.getIntExtra(MUSIC_ID, 0), new HttpCallback() {
                            @Override
                            public void onSuccess(int code, String msg, String[] info) {
                                // This runs on the main thread through VideoHttpUtil's handler, so
                                // the toast and finish() can be called directly.
                                if (code == 0) {
                                    Toast.makeText(VideoPublishActivity.this, R.string.video_publish_success, Toast.LENGTH_SHORT).show();
                                    finish();
                                } else {
                                    Toast.makeText(VideoPublishActivity.this, msg, Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
            }
        });
    }
}
