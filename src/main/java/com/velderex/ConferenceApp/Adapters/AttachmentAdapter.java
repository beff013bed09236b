/*
 * Backs a list of conversation attachments with one row per file, each built from the attachment
 * layout. A row whose extension ends in .jpg, .jpeg, .png, .gif or .bmp, in any case, shows the
 * file itself as a rotated preview; any other row keeps its icon text. Each row's delete icon
 * removes its attachment. Adding, removing, clearing or restoring from a Bundle calls
 * notifyDataSetChanged so the list redraws. saveToBundle and loadFromBundle move the whole list
 * under the "attachments" key so it can outlive a state save and restore.
 */
package com.velderex.ConferenceApp.Adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velderex.ConferenceApp.Configuration;
import com.velderex.ConferenceApp.Models.ConversationAttachment;
import com.velderex.ConferenceApp.R;

import java.io.IOException;
import java.util.ArrayList;

public class AttachmentAdapter extends BaseAdapter {
    /**
     * Source for getCount and getView. loadFromBundle replaces it wholesale and can leave it null
     * when the bundle holds no "attachments" entry.
     */
    private ArrayList<ConversationAttachment> attachments = new ArrayList<ConversationAttachment>();
    private Context context;

    public AttachmentAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        // Covers the null list that loadFromBundle leaves when the bundle had no "attachments"
        // entry.
        if (this.attachments == null)
            return 0;
        return this.attachments.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        // The two types match getItemViewType, with 1 for image rows and 0 for the rest, so a row
        // is only recycled into a row of the same kind.
        return 2;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ConversationAttachment attachment = this.attachments.get(position);
        AttachmentViewHolder attachmentViewHolder;
        // A new row looks up its child views once and stores them in a holder set as the view's
        // tag; a recycled row skips the lookups and reads the holder back.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.attachment, parent, false);
            attachmentViewHolder = new AttachmentViewHolder();
            attachmentViewHolder.deleteTextView = (TextView) convertView.findViewById(R.id.deleteIcon);
            attachmentViewHolder.iconTextView = (TextView) convertView.findViewById(R.id.attachment_icon_text_view);
            attachmentViewHolder.iconImageView = (ImageView) convertView.findViewById(R.id.attachment_icon_image_view);
            attachmentViewHolder.filenameTextView = (TextView) convertView.findViewById(R.id.attachment_name_textview);

            convertView.setTag(attachmentViewHolder);

            // Both icon text views draw glyphs from the solid icon typeface, which is set once per
            // inflated row.
            attachmentViewHolder.deleteTextView.setTypeface(Configuration.getInstance().getIconSolidTypeface(context));
            attachmentViewHolder.iconTextView.setTypeface(Configuration.getInstance().getIconSolidTypeface(context));
        } else {
            attachmentViewHolder = (AttachmentViewHolder) convertView.getTag();
        }

        // Name and extension are joined with nothing between them. The image checks below expect
        // the extension to start with a dot, e.g. ".JPG" lowercased to ".jpg".
        attachmentViewHolder.filenameTextView.setText(attachment.getFilename() + attachment.getExtension());

        String lowerCaseFileExtension = attachment.getExtension().toLowerCase();
        if (lowerCaseFileExtension.endsWith(".jpg") ||
                lowerCaseFileExtension.endsWith(".jpeg") ||
                lowerCaseFileExtension.endsWith(".png") ||
                lowerCaseFileExtension.endsWith(".gif") ||
                lowerCaseFileExtension.endsWith(".bmp")) {
            // The preview is decoded straight from the file path, and the icon text is hidden so
            // only the picture shows.
            attachmentViewHolder.iconImageView.setImageDrawable(Drawable.createFromPath(attachment.getFile().getPath()));
            attachmentViewHolder.iconTextView.setVisibility(View.GONE);
            // Turns the preview to match the EXIF orientation, e.g. a photo tagged ROTATE_90 is
            // drawn turned 90 degrees clockwise.
            attachmentViewHolder.iconImageView.setRotation(rotationForAttachment(attachment));
        } else {
            attachmentViewHolder.iconImageView.setVisibility(View.GONE);
        }

        // The listener holds the row's attachment in its own field, so a click removes the item
        // that was shown when the listener was set. Setting a listener on a recycled row replaces
        // the old one.
        attachmentViewHolder.deleteTextView.setOnClickListener(new OnClickListener(attachment) {
            @Override
            public void onClick(View view) {
                removeAttachment(this.attachment);
            }
        });

        return convertView;
    }

    public ArrayList<ConversationAttachment> getAttachments() {
        return this.attachments;
    }

    public void addAttachment(ConversationAttachment conversationAttachment) {
        this.attachments.add(conversationAttachment);
        this.notifyDataSetChanged();
    }

    public void removeAttachment(ConversationAttachment conversationAttachment) {
        this.attachments.remove(conversationAttachment);
        this.notifyDataSetChanged();
    }

    public void clearAttachments() {
        this.attachments.clear();
        this.notifyDataSetChanged();
    }

    public boolean isEmpty() {
        return this.attachments.size() == 0;
    }

    public int getItemViewType(int position) {
        ConversationAttachment attachment = this.attachments.get(position);
        String lowerCaseFileExtension = attachment.getExtension().toLowerCase();
        if (lowerCaseFileExtension.endsWith(".jpg") ||
                lowerCaseFileExtension.endsWith(".jpeg") ||
                lowerCaseFileExtension.endsWith(".png") ||
                lowerCaseFileExtension.endsWith(".gif") ||
                lowerCaseFileExtension.endsWith(".bmp")) {
            return 1;
        }
        return 0;
    }

    public void saveToBundle(Bundle bundle) {
        // ArrayList is Serializable, and its elements must be serializable too for the bundle to
        // be written.
        bundle.putSerializable("attachments", this.attachments);
    }

    public void loadFromBundle(Bundle bundle) {
        // This is an unchecked cast of whatever is stored under "attachments". The current list is
        // dropped and the view is redrawn from the restored one.
        this.attachments = (ArrayList<ConversationAttachment>) bundle.getSerializable("attachments");
        this.notifyDataSetChanged();
    }

    /**
     * Maps the EXIF orientation to a clockwise view rotation in degrees. A missing tag defaults to
     * the normal orientation, giving 0. Mirrored orientations also give 0.
     */
    private float rotationForAttachment(ConversationAttachment attachment) {
        float rotation = 0;
        // A file that cannot be read falls back to 0 degrees; the IOException is only printed.
        try {
            ExifInterface exifInterface = new ExifInterface(attachment.getFile().getAbsolutePath());
            int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                rotation = 90f;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                rotation = 180f;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                rotation = 270f;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return rotation;
    }

    /**
     * Caches a row's four child views so that recycled rows avoid repeated findViewById calls.
     */
    public class AttachmentViewHolder {
        TextView deleteTextView;
        TextView iconTextView;
        ImageView iconImageView;
        TextView filenameTextView;
    }

    /**
     * Lets an anonymous click handler receive the attachment through its constructor, while the
     * subclass supplies onClick.
     */
    public abstract class OnClickListener implements View.OnClickListener {
        ConversationAttachment attachment;

        public OnClickListener(ConversationAttachment attachment) {
            this.attachment = attachment;
        }
    }
}
