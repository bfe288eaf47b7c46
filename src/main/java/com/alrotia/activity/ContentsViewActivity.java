/*
 * Full-screen viewer launched with a content type and a URL: onCreate shows either the image view,
 * loaded through ImageUtil, or the video view with playback controls, and hides the other. A back
 * button closes it.
 */
package com.alrotia.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.VideoView;

import com.alrotia.R;
import com.alrotia.util.ImageUtil;

/**
 * Full-screen viewer: type 100 shows the image at the URL, 200 plays the video or audio at it.
 */
public class ContentsViewActivity extends Activity {

    public static final int TYPE_IMAGE = 100;
    public static final int TYPE_MEDIA = 200;

    private static final String PARAM_TYPE = "type";
    private static final String PARAM_URL = "url";

    public static void createContentsViewActivity(Context context, int type, String url) {
        Intent intent = new Intent(context, ContentsViewActivity.class);
        intent.putExtra(PARAM_TYPE, type);
        intent.putExtra(PARAM_URL, url);
        // Starting an activity from a context that is not an Activity, such as a service or the
        // application, needs a new task.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contents_view);

        findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // A missing type falls back to TYPE_IMAGE, and any value other than TYPE_MEDIA, e.g. 300,
        // is also shown as an image.
        int type = getIntent().getIntExtra(PARAM_TYPE, TYPE_IMAGE);
        String url = getIntent().getStringExtra(PARAM_URL);

        ImageView ivContent = (ImageView) findViewById(R.id.ivContent);
        VideoView vvContent = (VideoView) findViewById(R.id.vvContent);
        if (type == TYPE_MEDIA) {
            ivContent.setVisibility(View.GONE);
            vvContent.setVisibility(View.VISIBLE);
            MediaController controller = new MediaController(this);
            // The controls are anchored to the video view so they appear over it.
            controller.setAnchorView(vvContent);
            vvContent.setMediaController(controller);
            // Uri.parse rejects null, so without a URL nothing is loaded and the controls show
            // over an empty player.
            if (url != null) {
                vvContent.setVideoURI(Uri.parse(url));
                vvContent.start();
            }
        } else {
            vvContent.setVisibility(View.GONE);
            ivContent.setVisibility(View.VISIBLE);
            ImageUtil.displayImage(ivContent, url, null);
        }
    }
}
