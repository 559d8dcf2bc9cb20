/*
 * Builds one welcome screen from the screen name stored in its arguments. newInstance stores the
 * name, onCreate captures the hosting activity as context and applies the app locale, and
 * onCreateView inflates the matching layout and wires that screen's buttons. An unknown name gives
 * an empty View, and several screens need nothing beyond inflation.
 */
package com.valtalio.goalist.auxiliary;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valtalio.goalist.AppUtils;
import com.valtalio.goalist.IconSet;
import com.valtalio.goalist.Ops;
import com.valtalio.goalist.R;

public class WelcomeFragment extends androidx.fragment.app.Fragment {
    private Context context;

    // newInstance constructor for creating fragment with arguments
    public static WelcomeFragment newInstance(String screen) {
        WelcomeFragment fragmentFirst = new WelcomeFragment();
        // onCreateView reads the screen name back under this same "SCREEN_NAME" key.
        Bundle args = new Bundle(1);
        args.putString("SCREEN_NAME", screen);
        fragmentFirst.setArguments(args);
        return fragmentFirst;
    }

    // Keeps the hosting context and applies the app locale to it
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreateView and the click handlers use this field, and it stays null until onCreate runs.
        context =getActivity();
        AppUtils.applyLocale(context);
    }

    // Inflate the view for the fragment based on layout XML
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle viewState) {
        // The icon set is prepared for the current theme before any layout is inflated.
        int themeId = AppUtils.getThemeId(context);

        IconSet.forTheme(context,themeId);
        // Assumes the fragment came from newInstance: without arguments or a SCREEN_NAME, this
        // line or the next comparison throws.
        String screen = getArguments().getString("SCREEN_NAME");
        int layout = -1;
        View v;
        if (screen.equals("splash")) {
            layout = R.layout.welcome_splash;
        } else if (screen.equals("start")){
            layout = R.layout.welcome_start;
        }
        else if (screen.equals("about")) {
            layout = R.layout.welcome_about_goalist;
        }
        else if (screen.equals("help")) {
            layout = R.layout.welcome_help;
        }else if (screen.equals("planning")){
            layout = R.layout.welcome_planning;
        }else if (screen.equals("goals")){
            layout = R.layout.welcome_goals;
        }else if (screen.equals("examples")){
            layout = R.layout.welcome_examples;
        }else if (screen.equals("final")){
            layout = R.layout.welcome_final;
        }
        // layout stays -1 when the name matches none of the screens, and the blank View skips all
        // button wiring.
        if (layout<=0) {
            v= new View(context);
            return v;
        } else {
            v = inflater.inflate(layout, container, false);
        }
        if (screen.equals("start")) {
            TextView toptext = (TextView) v.findViewById(R.id.text_welcome);
            // Bold text is applied only when the layout has the heading and Ops.boldFont is
            // loaded; otherwise the layout's own font stays.
            if (toptext!=null && Ops.boldFont!=null) toptext.setTypeface(Ops.boldFont);

        } else if (screen.equals("about")) {

        } else if (screen.equals("initial setup")){

        }else if (screen.equals("help")){
            TextView toptext = (TextView) v.findViewById(R.id.help_head_1);
            if (toptext!=null && Ops.boldFont!=null) toptext.setTypeface(Ops.boldFont);

            View btnSetup = v.findViewById(R.id.help_button_1);
            // A layout without the button returns here with the heading already styled but no
            // listener attached.
            if (btnSetup==null) return v;
            btnSetup.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {

                    // The click opens settings, opens a page in the browser, and logs the click
                    // together with the value from AppUtils.getOpsValue.
                    AppUtils.openSettings(context, (byte) 100,-1);
                    AppUtils.openLinkInBrowser(context, "http://goo.gl/aqRAH6");
                    AppUtils.sendAnalyticsEvent(context,"Welcome", "Click in Welcome", String.format("%s clicked by user %s", "ENROLL INTO TRAINING", AppUtils.getOpsValue(context)));
                }
            });
        }else if (screen.equals("planning")) {
            View btnVideo = v.findViewById(R.id.video);
            if (btnVideo==null) return v;
            btnVideo.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    AppUtils.openSettings(context, (byte) 100,-1);
                    // The planning video's address comes from a string resource.
                    AppUtils.openLinkInBrowser(context, context.getString(R.string.help_video_001));
                    AppUtils.sendAnalyticsEvent(context,"Welcome", "Click in Welcome", String.format("%s clicked by user %s", "VIDEO (P)", AppUtils.getOpsValue(context)));
                }
            });


        }else if (screen.equals("goals")) {

        }else if (screen.equals("examples")) {
            View btnSubs = v.findViewById(R.id.forum);
            // The forum address comes from a string resource, and AppUtils attaches the click that
            // opens it.
            AppUtils.bindClickOpenLink(context,btnSubs, context.getString(R.string.goalist_forum_ex_mon));
        }else if (screen.equals("final")) {
            TextView toptext = (TextView) v.findViewById(R.id.final_head);
            if (toptext!=null && Ops.boldFont!=null) toptext.setTypeface(Ops.boldFont);
            View btnEnd = v.findViewById(R.id.final_button);
            if (btnEnd==null) return v;
            btnEnd.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // Closes the hosting activity, and these screens with it.
                    getActivity().finish();
                }
            });
        }

        return v;
    }
}
