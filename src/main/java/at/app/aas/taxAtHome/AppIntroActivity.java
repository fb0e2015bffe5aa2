/*
 * Shows a seven-page swipeable intro with a dot row and a continue button, and stores a default
 * locale once. onCreate builds a LockableViewPager over IntroPagerAdapter, whose IntroPageFragment
 * pages pick title, body and image by section number. A page change listener updates the button
 * text and dots, and a page transformer fades and shifts pages while swiping. The stored "locale"
 * value goes to the adapter and on to each page, where only the seventh uses it. The button
 * advances and closes the screen from the last page, and result code 27 is set up front.
 */
package at.app.aas.taxAtHome;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import at.app.aas.taxAtHome.modules.LockableViewPager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AppIntroActivity extends AppCompatActivity {


    SharedPreferences preferences;
    private LockableViewPager pager;
    private IntroPagerAdapter pagerAdapter;

    private List<ImageView> dotViews;


    /**
     * From Android N on, the first entry of the locale list is taken; earlier versions have only
     * the single locale field.
     */
    private Locale getAppLocale(Context context) {

        Locale locale;

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            locale = context.getResources().getConfiguration().getLocales().get(0);
        } else {
            locale = context.getResources().getConfiguration().locale;
        }

        return locale;

    }


    public static class IntroPageFragment extends Fragment {

        public static IntroPageFragment newInstance(int sectionNumber, String language) {

            IntroPageFragment fragment = new IntroPageFragment();
            Bundle args = new Bundle();
            args.putInt("section_number", sectionNumber);
            // Kept in the arguments, so a page restored after the process was killed keeps it too.
            args.putString("language", language);
            fragment.setArguments(args);
            return fragment;

        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                     Bundle savedInstanceState) {


            View rootView = inflater.inflate(R.layout.intro_fragment, container, false);


            // Section numbers 1 to 7 become indexes 0 to 6 into both string arrays, so each array
            // needs at least seven entries.
            int position = requireArguments().getInt("section_number") - 1;


            TextView textTitle = rootView.findViewById(R.id.title);
            textTitle.setText(getResources().getStringArray(R.array.title_intro)[position]);

            TextView textBody = rootView.findViewById(R.id.body);
            textBody.setText(getResources().getStringArray(R.array.body_intro)[position]);

            ImageView imageView = rootView.findViewById(R.id.imageView);

            switch (getArguments().getInt("section_number")) {
                case 1:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.intro_1));
                    break;

                case 2:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.intro_2));
                    break;

                case 3:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.intro_3));
                    break;

                case 4:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.intro_4));
                    break;

                case 5:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.intro_5));
                    break;

                case 6:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.intro_6));
                    break;

                case 7:

                    // Page 7 is the only one that depends on the language: "AT" picks intro_8, and
                    // any other value picks intro_7.
                    if ("AT".equals(getArguments().getString("language"))) {
                        imageView.setImageDrawable(getResources().getDrawable(R.drawable.intro_8));
                    }
                    else{
                        imageView.setImageDrawable(getResources().getDrawable(R.drawable.intro_7));
                    }


                    break;

            }

            return rootView;

        }

    }




    public static class IntroPagerAdapter extends FragmentPagerAdapter {

        /**
         * Used until setLanguage is called. getItem reads it each time it creates a page, so pages
         * already created keep the value they got.
         */
        private String language = "AT";


        public IntroPagerAdapter(FragmentManager fm) {
            super(fm);
        }


        @Override
        public Fragment getItem(int position) {
            return IntroPageFragment.newInstance(position + 1, language);
        }


        @Override
        public int getCount() {
            // This must match the seven dots built in addDots and updated in updateDots.
            return 7;
        }


        public void setLanguage(String lang) {
            language = lang;
        }

    }



    private static void transformPage(View view, float position) {

        int pageWidth = view.getWidth();

        ImageView image = view.findViewById(R.id.imageView);


        // Left of centre: with a width of 1000 and position -0.5, alpha is 0.75 and the image
        // moves 250 px right, half the page's own offset.
        if (position < 0) {

            view.setAlpha(0.5f * position + 1f);

            image.setTranslationX(-position * pageWidth / 2f);

        }
        else if (position <= 1) {

            // Right of centre: at position 0.5, alpha is 0.75 and the image moves 250 px left.
            // Pages further than one width to the right are left as they are.
            view.setAlpha(1f - 0.5f*position);

            image.setTranslationX(-position * pageWidth / 2f);
        }
    }


    private void onNextClicked(android.view.View v) {

        // finish only schedules the close, so the setCurrentItem below still runs; ViewPager
        // clamps the index to the last page.
        if( pager.getCurrentItem() == pagerAdapter.getCount()-1) {

            finish();

        }

        // false jumps straight to the next page without a smooth scroll.
        pager.setCurrentItem(pager.getCurrentItem()+1, false);

    }



    public void addDots() {

        // This list is created here, so addDots must run before any updateDots call.
        dotViews = new ArrayList<ImageView>();

        LinearLayout dotsLayout = findViewById(R.id.dots);

        for (int i = 0; i < 7; i++) {
            ImageView dot = new ImageView(this);
            dot.setImageDrawable(getResources().getDrawable(R.drawable.pager_dot_not_selected));

            int width = (int) getResources().getDimension(R.dimen.dots_width);
            int height = (int) getResources().getDimension(R.dimen.dots_height);
            dotsLayout.addView(dot, new LinearLayout.LayoutParams(width, height));
            dotViews.add(dot);
        }

        updateDots(0);
    }


    public void updateDots(int position) {

        Resources res = getResources();


        for (int i = 0; i < 7; i++) {

            Drawable drawableDot;

            // For position 2, the third dot gets the selected drawable and the other six get the
            // unselected one.
            if (i == position) {

                drawableDot = res.getDrawable(R.drawable.pager_dot_selected);

            } else {
                drawableDot = res.getDrawable(R.drawable.pager_dot_not_selected);
            }

            dotViews.get(i).setImageDrawable(drawableDot);

        }

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_intro);

        pagerAdapter = new IntroPagerAdapter(getSupportFragmentManager());

        pager = findViewById(R.id.container);
        pager.setAdapter(pagerAdapter);

        addDots();

        final Button fab = findViewById(R.id.fab);
        fab.setText(R.string.continue_button);


        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {

                // Index 6, the last page, swaps the button text to last_button.
                if( pager.getCurrentItem() == pagerAdapter.getCount()-1) {
                    fab.setText(R.string.last_button);

                }
                else{
                    fab.setText(R.string.continue_button);
                }

                updateDots(position);
            }


            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {}

        });


        // true asks ViewPager to draw pages from last to first.
        pager.setPageTransformer(true, (page, position) -> transformPage(page, position));



        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        String country = (getAppLocale(this)).getCountry();


        // setLocal not set so no language has been chosen in a previous run
        if(!preferences.contains("setLocal")){


            SharedPreferences.Editor editor = preferences.edit();

            // The country comes from the current resource configuration: "DE" is stored as is, and
            // every other country stores "AT".
            if(country.equals("DE")) {

                editor.putString("locale", country);

            }
            else{

                editor.putString("locale", "AT");

            }

            editor.apply();
            // Both puts sit in the same editor, and the second apply writes the marker, so this
            // block runs only until the marker exists.
            editor.putString("setLocal", "isSet");
            editor.apply();

        }


        // Read after the block above, so the first run also gets the value just stored; "AT" is
        // the fallback.
        pagerAdapter.setLanguage(preferences.getString("locale", "AT"));

        fab.setOnClickListener(v -> onNextClicked(v));

        // Set before the user acts, so the caller receives 27 however this screen is closed.
        setResult(27);

    }





}
