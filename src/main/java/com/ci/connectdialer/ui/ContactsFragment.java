/*
 * Lists the device contacts with a search field and a letter side bar, and sends a picked
 * contact's number to MainActivity. Two loaders share one set of callbacks. Loader 9923 is the
 * search loader and is restarted with searchText on every keystroke. Loader 9925 loads the numbers
 * of the contact chosen in onItemClick, using the fields that handler sets. Every result passes
 * through onContactsLoaded, which either swaps the list cursor or offers the numbers, then
 * rebuilds letterIndex and the side bar. Touches and scroll gestures on the side bar update
 * touchX/touchY, and scrollToTouchedLetter turns the y position into a letter and jumps the list
 * to it.
 */
package com.ci.connectdialer.ui;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract.Contacts;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.ci.connectdialer.core.utilities.AppUtils;
import com.ci.connectdialer.core.utilities.ContactLoader;
import com.connect.dialer.speed.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ContactsFragment extends Fragment implements LoaderManager.LoaderCallbacks,
        View.OnTouchListener, AbsListView.OnScrollListener, AdapterView.OnItemClickListener, ContactLoader.ContactSource {

    /**
     * Must exist before initLoader, because onCreateLoader calls it to build both loaders.
     */
    private ContactLoader contactLoader;
    /**
     * Created each time onActivityCreated runs.
     */
    private SimpleCursorAdapter contactAdapter;
    private GestureDetector gestureDetector;
    /**
     * Details of the last tapped contact, set in onItemClick before loader 9925 is started;
     * onCreateLoader and onContactsLoaded read them.
     */
    private long contactId;
    private String photoUri;
    private Uri contactUri;
    private String contactName;
    private ListView contactList;
    /**
     * Filter handed to the search loader; it is empty at first, which is the text the first load
     * uses.
     */
    private String searchText = "";
    private EditText searchField;
    /**
     * Scroll direction of the contact list, updated in onScrollStateChanged from changes in the
     * first visible position.
     */
    private boolean scrollingDown = false;
    private int firstVisible;
    /**
     * Last side-bar touch position; the gesture listener shifts it by each scroll distance so
     * dragging keeps selecting letters.
     */
    private float touchX;
    private float touchY;
    /**
     * Tells onItemClick whether loader 9925 still has to be created or only restarted.
     */
    private boolean firstSelection = true;
    LinearLayout sideIndex;
    List<String> letters;
    /**
     * Maps each index key to the list position of its first contact. The LinkedHashMap keeps keys
     * in first-seen order, and letters copies that order, so the side bar follows the list order.
     */
    Map<String, Integer> letterIndex;
    int letterCount;
    /**
     * Height of the side bar in pixels; scrollToTouchedLetter divides it into one band per letter.
     */
    private int indexHeight;

    /**
     * The binding is done by ContactCursorAdapter.bindView, which reads cursor columns by
     * position, so the column order of the loader's cursor matters more than the from and to
     * arrays.
     */
    public static SimpleCursorAdapter createContactAdapter(Context context) {
        String[] from = {
                Contacts.DISPLAY_NAME,
                Contacts.PHOTO_THUMBNAIL_URI,
                Contacts._ID
        };
        int[] to = {
                R.id.contact_name,
                R.id.contact_image
        };

        return new ContactCursorAdapter(context,
                R.layout.contacts_list_item,
                null,
                from,
                to,
                0);

    }

    /**
     * Collects column 0 of every row as a number choice. A read error is logged and the numbers
     * gathered so far are kept. No number does nothing, one number is sent at once, and two or
     * more open a dialog titled with the contact name.
     */
    private void showNumberChoices(Cursor cursor, final String name, final long contactId) {
        List<String> numberChoices = new ArrayList<String>();
        try {
            while (cursor.moveToNext()) {
                numberChoices.add(cursor.getString(0));
            }
        } catch (Exception ex) {
            Log.e("showContactDetailsAlert", ex.toString());
        }
        if (numberChoices.size() < 1) {
            return;
        }

        if (numberChoices.size() == 1) {
            ((MainActivity) getActivity()).sendContactEntry(name, numberChoices.get(0), contactId);
            return;
        }

        final String[] items = numberChoices.toArray(new String[]{});

        AlertDialog alert = new AlertDialog.Builder(getActivity())
                .setTitle(name)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        ((MainActivity) getActivity()).sendContactEntry(name, items[item], contactId);
                    }
                }).create();
        alert.show();
    }

    /**
     * Walks every row of the adapter's cursor, taking column 2, the column onItemClick treats as
     * the name. Each name's first character, upper-cased, becomes its key. For example, rows
     * "anna", "Bob", "Émile", "3M" give keys A→0, B→1, *→2, #→3.
     */
    private void buildLetterIndex() {

        List<String> names = new ArrayList<>();
        for (int i = 0; i < contactList.getCount(); i++) {
            Cursor cursor = contactAdapter.getCursor();
            cursor.moveToPosition(i);
            names.add(i, cursor.getString(2));
        }

        letterIndex = new LinkedHashMap<>();
        for (int i = 0; i < names.size(); i++) {
            // An empty display name is indexed under "#".
            String name = names.get(i).toUpperCase();
            name = name.isEmpty() ? "#" : name.substring(0, 1);

            // Letters outside A–Z, such as accented ones, share the "*" key; digits and symbols
            // share "#".
            if (Character.isLetter(name.charAt(0))) {
                // check for funny letters
                if (!(name.charAt(0) >= 'A') | !(name.charAt(0) <= 'Z'))
                    name = "*";
            } else {
                name = "#";
            }

            // Only the first row with a given key is kept, so a jump lands on the top of that
            // letter's group.
            if (letterIndex.get(name) == null) {
                letterIndex.put(name, i);
            }
        }
    }

    /**
     * Fits the letters into the bar at about 20 pixels each by halving the number shown until it
     * fits. For example, a 400-pixel bar allows 20 entries, so 27 letters halve to 13. The step
     * 27/13 is integer division and gives 2, which shows letters 1, 3, …, 27, fourteen in all.
     */
    private void populateIndexBar() {

        sideIndex.removeAllViews();
        letters = new ArrayList<String>(letterIndex.keySet());
        letterCount = letters.size();

        // No contacts means no keys, and the bar stays empty.
        if (letterCount < 1) return;

        int maxIndices = (int) Math.floor(sideIndex.getHeight() / 20);

        int shownCount = letterCount;
        while (shownCount > maxIndices) {
            shownCount /= 2;
        }

        double delta;
        // When the bar has no height yet, maxIndices is 0 and the halving reaches 0; a step of 1
        // then shows every letter.
        if (shownCount > 0) {
            delta = letterCount / shownCount;
        } else {
            delta = 1;
        }

        TextView letterView;
        for (double i = 1; i <= letterCount; i += delta) {
            String letter = letters.get((int) i - 1);
            letterView = new TextView(getActivity());
            letterView.setText(letter);
            letterView.setGravity(Gravity.CENTER);
            letterView.setTextSize(12);
            letterView.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            sideIndex.addView(letterView);
        }

        indexHeight = sideIndex.getHeight();
        // Each touch records the position and jumps at once, and returns true to take the whole
        // gesture.
        sideIndex.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                touchX = motionEvent.getX();
                touchY = motionEvent.getY();
                scrollToTouchedLetter();
                return true;
            }
        });
    }

    /**
     * Splits the bar height into one equal band per letter in the full letters list, not per
     * letter shown. For example, 540 pixels and 27 letters give 20-pixel bands, so touchY 105
     * picks index 5. Touches above or below the bar fall outside 0..size-1 and are ignored.
     */
    public void scrollToTouchedLetter() {
        indexHeight = sideIndex.getHeight();

        double delta = (double) indexHeight / letterCount;
        int index = (int) (touchY / delta);
        if (index >= 0 && index < letters.size()) {
            String key = letters.get(index);
            Log.d("index clicked", "contact indexbar clicked at: " + key);


            final FrameLayout textLayout = (FrameLayout) getActivity().findViewById(R.id.layout_text_bubble);
            TextView tv = (TextView) getActivity().findViewById(R.id.text_bubble);
            tv.setText(key);
            textLayout.setVisibility(View.VISIBLE);
            // The letter bubble is shown for 500 ms and then hidden again.
            textLayout.postDelayed(new Runnable() {
                public void run() {
                    textLayout.setVisibility(View.GONE);
                }
            }, 500);

            // get the contact list position from the map
            contactList.setSelection(letterIndex.get(key));
        }
    }

    /**
     * Runs after either loader finishes. The letter index and side bar are rebuilt from the
     * adapter's current cursor, even after a phone-number load.
     */
    public void onContactsLoaded(Loader<Cursor> loader, Cursor cursor) {

        int loaderId = loader.getId();

        // 9923: contact list, 9925: phone numbers of the picked contact
        switch (loaderId) {
            case 9923:
                contactAdapter.swapCursor(cursor);
                break;
            case 9925:
                showNumberChoices(cursor, contactName, contactId);
                break;
        }
        buildLetterIndex();
        populateIndexBar();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ((MainActivity) getActivity()).onTabShown(1);
        // Scroll distances from this detector feed ScrollGestureListener, which moves
        // touchX/touchY.
        gestureDetector = new GestureDetector(getActivity(), new ScrollGestureListener());

        contactLoader = new ContactLoader(this);
        // The adapter is created after initLoader; the loader delivers its data only once the
        // fragment has started.
        getLoaderManager().initLoader(9923, null, this);

        contactAdapter = createContactAdapter(getActivity());

        sideIndex = (LinearLayout) getActivity().findViewById(R.id.side_index);
        contactList = (ListView) getActivity().findViewById(R.id.contactList);

        contactList.setAdapter(contactAdapter);
        contactList.setOnItemClickListener(this);
        contactList.setOnScrollListener(this);

        searchField = (EditText) getActivity().findViewById(R.id.find_contacts);
        Drawable searchIcon = DrawableCompat.wrap(getResources().getDrawable(R.drawable.ic_search_black_24dp));
        DrawableCompat.setTint(searchIcon, getResources().getColor(R.color.colorPrimaryDark));
        searchField.setCompoundDrawablesWithIntrinsicBounds(searchIcon, null, null, null);
        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The field is updated before the restart because the new loader is built from
                // searchText in onCreateLoader.
                searchText = s.toString();
                // get a new loader
                getLoaderManager().restartLoader(9923, null, ContactsFragment.this);
            }

            @Override
            public void afterTextChanged(Editable s) {
                // While a filter is typed the side bar is hidden and the search icon removed;
                // clearing the text brings both back.
                if (s.toString().length() > 0) {
                    sideIndex.setVisibility(View.INVISIBLE);
                    searchField.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                } else {
                    sideIndex.setVisibility(View.VISIBLE);
                    Drawable searchIcon = DrawableCompat.wrap(getResources().getDrawable(R.drawable.ic_search_black_24dp));
                    DrawableCompat.setTint(searchIcon, getResources().getColor(R.color.colorPrimaryDark));
                    searchField.setCompoundDrawablesWithIntrinsicBounds(searchIcon, null, null, null);
                }
            }

        });
    }

    /**
     * Builds the loader for each id from the current fields, so the text and contact chosen before
     * a restart decide what is loaded. An unknown id returns null.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {

        Loader<Cursor> loader = null;
        switch (loaderId) {
            case 9923:
                loader = contactLoader.createContactSearchLoader(getActivity(), searchText);
                break;

            case 9925:
                loader = contactLoader.createPhoneLoader(
                        getActivity(),
                        contactUri,
                        photoUri
                );
                break;
        }
        return loader;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState
    ) {
        return inflater.inflate(R.layout.fragment_contacts, container, false);
    }

    /**
     * The cursor row gives the id (column 0), photo URI (column 1) and name (column 2) of the
     * tapped contact.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        Cursor cursor = contactAdapter.getCursor();
        cursor.moveToPosition(position);

        contactId = cursor.getLong(0);
        photoUri = cursor.getString(1);
        contactUri = ContentUris.withAppendedId(
                Contacts.CONTENT_URI,
                contactId
        );

        contactName = cursor.getString(2);
        // initLoader with an id that already exists would reuse the old loader and its data, so
        // each later pick restarts it to load the new contact's numbers.
        if (firstSelection) {
            getLoaderManager().initLoader(9925, null, this);
            firstSelection = false;
        } else {
            getLoaderManager().restartLoader(9925, null, this);
        }
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        onContactsLoaded(loader, (Cursor) data);
    }

    /**
     * The search loader's cursor is about to be released, so the adapter is detached from it
     * first.
     */
    @Override
    public void onLoaderReset(Loader loader) {
        int loaderId = loader.getId();
        switch (loaderId) {
            case 9923:
                contactAdapter.swapCursor(null);
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onScroll(AbsListView view, int firstVisible, int visibleCount, int totalCount) {
    }

    /**
     * Compares the first visible row with the value saved at the last state change: a larger
     * position means the list moved down, a smaller one means it moved up.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (view.getId() == contactList.getId()) {

            final int currentFirstVisible = contactList.getFirstVisiblePosition();

            if (currentFirstVisible > firstVisible) {

                if (!scrollingDown) {
                    scrollingDown = true;
                }
            } else if (currentFirstVisible < firstVisible) {

                if (scrollingDown) {
                    scrollingDown = false;
                }
            }
            firstVisible = currentFirstVisible;
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (gestureDetector.onTouchEvent(event)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Called when the fragment's menu visibility changes, for example when its tab is left; the
     * search field loses focus and the keyboard is hidden.
     */
    @Override
    public void setMenuVisibility(boolean isVisibleToUser) {
        super.setMenuVisibility(isVisibleToUser);

        if (searchField != null) {
            searchField.clearFocus();
            AppUtils.hideKeyboard(searchField);
        }
    }


    /**
     * GestureDetector passes distances as the previous point minus the current one, so subtracting
     * them moves the stored point with the finger. For example, touchY 100 with dy -20 gives 120.
     */
    class ScrollGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {

            touchX = touchX - dx;
            touchY = touchY - dy;

            // A point dragged above or left of the bar is not used for scrolling.
            if (touchX < 0 || touchY < 0) {
            } else {
                scrollToTouchedLetter();
            }
            return super.onScroll(e1, e2, dx, dy);
        }
    }

    public static class ContactCursorAdapter extends SimpleCursorAdapter {

        public ContactCursorAdapter(
                Context context,
                int layout,
                Cursor c,
                String[] from,
                int[] to,
                int flags) {
            super(context, layout, c, from, to, flags);
        }

        /**
         * Column 3 is used as the photo URI and column 2 as the name. A null URI shows the
         * placeholder tinted with the default contact color. A photo gets color 0, which tints
         * nothing visible, so a recycled row loses an earlier placeholder tint.
         */
        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            int color = 0;
            ImageView iv = (ImageView) view.findViewById(R.id.contact_image);
            TextView tv = (TextView) view.findViewById(R.id.contact_name);
            String uri = cursor.getString(3);
            if (uri == null) {
                iv.setImageResource(R.drawable.ic_person_black_36dp);
                color = ResourcesCompat.getColor(context.getResources(), R.color.defaultContactColor, null);
            } else {
                iv.setImageURI(Uri.parse(uri));
            }
            iv.setColorFilter(color);
            String name = cursor.getString(2);
            tv.setText(name);
        }
    }
}
