/*
 * A RecyclerView adapter that draws one card per recording file. The card shows the call
 * direction, the contact name or number, the date and the size. Tapping the card opens the file in
 * an audio player. Its checkbox adds the file to, or removes it from, a selection list shared with
 * RecordedCallsListActivity. The first selected file makes the activity's bottom layout visible,
 * and removing the last one hides it. Each card's text is rebuilt from the file name on every
 * bind, which includes one contact lookup per bind.
 */
package quavero.automaticcallrecorder;

import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class RecycleViewAdapter extends RecyclerView.Adapter<RecycleViewAdapter.Viewholder> {

    /**
     * Both lists belong to the activity and are not copied. Deletions there must be followed by
     * notifyDataSetChanged so positions here stay valid.
     */
    ArrayList<File> recorded_files_array_list, selected_recorded_files;
    Context context;
    LinearLayout linearLayout;

    public RecycleViewAdapter(ArrayList<File> recorded_files_arrayList,
                              Context context, ArrayList<File> selected_recorded_files,
                              LinearLayout linearLayout) {
        this.recorded_files_array_list = recorded_files_arrayList;
        this.context = context;
        this.selected_recorded_files = selected_recorded_files;
        this.linearLayout = linearLayout;
    }

    public static class Viewholder extends RecyclerView.ViewHolder {
        /**
         * The inflated card itself is kept, and child views are looked up on every bind.
         */
        CardView cardView;

        public Viewholder(CardView itemView) {
            super(itemView);
            this.cardView = itemView;
        }
    }

    @Override
    public Viewholder onCreateViewHolder(ViewGroup parent, int viewType) {
        CardView cv = (CardView) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.custum_card_view, parent, false);
        return new Viewholder(cv);
    }

    @Override
    public void onBindViewHolder(Viewholder holder, int position) {
        CardView cardView = holder.cardView;

        // The file is final so the click and checkbox listeners created for this bind act on this
        // row's file.
        final File file = recorded_files_array_list.get(position);
        String filename_string = file.getName();

        LinearLayout card_view_linearLayout = cardView.findViewById(R.id.card_layout);
        card_view_linearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Every failure is caught. Only the case of no app able to open the file shows a
                // message, and other errors pass silently.
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.fromFile(file), "audio/*");
                    context.startActivity(intent);
                } catch (Exception e) {
                    if (e instanceof ActivityNotFoundException)
                        Toast.makeText(context, R.string.no_app_can_open_this_file, Toast.LENGTH_LONG).show();
                }
            }
        });//when ever user click on the cardview open the record

        ImageView photo_image_view = cardView.findViewById(R.id.photo_imageView);
        // The default icon is set on every bind, because a recycled card may still show a previous
        // contact's photo. The lookup below may replace it.
        photo_image_view.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_account_circle_24dp));
        ImageView out_in_image_view = cardView.findViewById(R.id.imageView2);
        // Names starting with "out" are outgoing calls. Anything else gets the incoming icon.
        if (filename_string.startsWith("out"))/*outgoing call*/
            out_in_image_view.setImageDrawable(context.getResources().getDrawable(R.mipmap.out_call));
        else
            out_in_image_view.setImageDrawable(context.getResources().getDrawable(R.mipmap.in_call));


        TextView details_textview = cardView.findViewById(R.id.details_textview);
        details_textview.setText(getRecordedFileDetails(filename_string, file.length(), photo_image_view));

        CheckBox checkBox = cardView.findViewById(R.id.checkBox);
        checkBox.setOnCheckedChangeListener(null);//detach the old listener so setChecked doesn't trigger it
        // contains compares files by path, so a recycled card shows the right state for the file
        // it now holds.
        checkBox.setChecked(selected_recorded_files.contains(file));//set the checkbox as checked if its in selected list
        // Adding happens only on a real user toggle, because the listener is attached after
        // setChecked. This keeps the same file from being added twice by a redraw.
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {//checked
                    selected_recorded_files.add(file);
                    linearLayout.setVisibility(View.VISIBLE);
                } else {//unchecked
                    selected_recorded_files.remove(file);
                    if (selected_recorded_files.isEmpty())
                        linearLayout.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return recorded_files_array_list.size();
    }

    /**
     * The result is the first matching contact's display name, or the "unknown" resource text when
     * there is no match. If the contact has a photo URI, that photo is put into the given
     * ImageView. Errors while reading or setting the photo are caught, so the name is still
     * returned.
     */
    private String GetNameOfPhoneNumber(final String PhoneNumberString, ImageView photo_imageview) {
        String contactName = context.getResources().getString(R.string.unknown2);

        ContentResolver contentResolver = context.getContentResolver();
        Uri searchUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, PhoneNumberString);
        Cursor cursor = contentResolver.query(searchUri, null, ContactsContract.PhoneLookup.NUMBER + " = ?", new String[]{PhoneNumberString}, null);
        if (cursor != null && cursor.moveToNext()) {
            contactName = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
            try {
                String phto_uri_string = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.PHOTO_URI));
                photo_imageview.setImageURI(null);
                photo_imageview.setImageURI(Uri.parse(phto_uri_string));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (cursor != null)
            cursor.close();
        return contactName;
    }

    /*
    * file name = in/out + "_" + phone number + "_" + system time millis + extension
    * */
    private String getRecordedFileDetails(String file_name, long size, ImageView phto_image_view) {
        // Any failure in parsing the number or building the text makes the method return the empty
        // string.
        String details = "";
        try {
            String recording_date_string = "";
            try {
                String date_string = file_name;
                // For "in_555_200.amr", cutting the extension gives "in_555_200", and the text
                // after the last underscore, 200, is read as epoch milliseconds. A name that does
                // not parse leaves the date empty, and the date line is skipped.
                date_string = date_string.substring(0, date_string.lastIndexOf('.'));//remove extension
                long recording_time = Long.parseLong(date_string.substring(date_string.lastIndexOf('_') + 1));
                // Locale.ROOT fixes the month names and the AM/PM marker regardless of the device
                // language.
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MMMM-yyyy  hh:mm:ss a", Locale.ROOT);
                recording_date_string = simpleDateFormat.format(new Date(recording_time));
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The number is the text between the first and second underscores, so "in_555_200.amr"
            // gives "555".
            String number_string = file_name.substring(file_name.indexOf('_') + 1);
            number_string = number_string.substring(0, number_string.indexOf('_'));
            String contact_name = GetNameOfPhoneNumber(number_string, phto_image_view);

            StringBuilder stringBuilder = new StringBuilder();

            if (!contact_name.isEmpty())
                stringBuilder.append(contact_name).append("\n");
            stringBuilder.append(number_string).append("\n");
            if (!recording_date_string.isEmpty())
                stringBuilder.append(context.getResources().getString(R.string.date)).append(": ")
                        .append(recording_date_string).append("\n");

            String size_string;
            // At or above 1048576 bytes the size is shown in MB, so 2097152 becomes "2.0MB".
            // Smaller sizes are shown in Kb, so 1536 becomes "1.5Kb". Double.toString prints every
            // fractional digit it has, with no rounding.
            if (size >= 1048576L)/*greater than or equal 1MB*/ {
                double file_size_in_mb = size / 1048576.0;
                size_string = context.getResources().getString(R.string.size) + ": " + Double.toString(file_size_in_mb) + "MB";
                stringBuilder.append(size_string);
            } else {
                double file_size_in_kb = size / 1024.0;
                size_string = context.getResources().getString(R.string.size) + ": " + Double.toString(file_size_in_kb) + "Kb";
                stringBuilder.append(size_string);
            }
            details = stringBuilder.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return details;
    }

}
