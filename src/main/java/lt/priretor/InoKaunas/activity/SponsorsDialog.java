/*
 * Shows a dialog listing partner tiles. fillContent inflates a scrollable layout and, for each
 * Partners entry, builds a SqueredRelativeLayout tile from that entry's icon, title, link and
 * height ratio, then adds it to the row view the entry names. Several entries share one row id, so
 * their tiles sit side by side in that row. The tile sizes itself from its measured width in
 * onMeasure. A tap on a tile opens its link with an ACTION_VIEW intent.
 */
package lt.priretor.InoKaunas.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import lt.priretor.InoKaunas.R;

public class SponsorsDialog extends MyDialog {
    private ScrollView sponsorsView;
    Context context;

    public SponsorsDialog(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    protected View fillContent() {
        // The layout is inflated without a parent, so the returned ScrollView is the whole dialog
        // body handed back to MyDialog.
        sponsorsView = (ScrollView) getLayoutInflater().inflate(R.layout.sponsors_view, null, false);
        sponsorsView.setBackgroundColor(Color.WHITE);
        // Iterates in enum declaration order, so tiles that share a row appear left to right in
        // that order.
        for (Partners partner : Partners.values()) {
            LinearLayout row = (LinearLayout) sponsorsView.findViewById(partner.getRow());
            // Row width is forced to fill the parent so the weighted tiles inside can split the
            // full dialog width.
            row.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // Each tile gets the context captured in the constructor and its entry's ratio, which
            // onMeasure later uses to set the tile height.
            SqueredRelativeLayout root = new SqueredRelativeLayout(context, partner.getHeightRatio());
            root.setIcon(partner.getIcon());
            root.setTitle(partner.getTitle());
            root.setUrl(context.getString(partner.getUrl()));
            row.addView(root);
            // Rows are shown only once a tile has been added to them.
            row.setVisibility(View.VISIBLE);
        }
        return sponsorsView;
    }

    @Override
    protected void prepareLogic() {
    }

    @Override
    protected String setTitle() {
        return getContext().getString(R.string.sponsors);
    }

    /**
     * Static table of partner tiles: string resource for the title, drawable for the icon, row
     * view id, string resource for the link, and a height-to-width ratio.
     */
    private enum Partners {
        PRIRETOR(R.string.partner_priretor, R.drawable.partner_priretor, R.id.partner_layout_row1, R.string.partner_priretor_link, 1),
        KAUNAS(R.string.partner_kaunas, R.drawable.partner_kaunas, R.id.partner_layout_row1, R.string.partner_kaunas_link, 1),
        ZOOM(R.string.partner_zoom, R.drawable.partner_zoom, R.id.partner_layout_row2, R.string.partner_zoom_link, 1),
        LEVELUP(R.string.partner_levelup, R.drawable.levelup, R.id.partner_layout_row2, R.string.partner_levelup_link, 1),
        SIMBIOTECHA(R.string.partner_simbio, R.drawable.simbiotecha, R.id.partner_layout_row3, R.string.partner_simbio_link, 1),
        IMONES(R.string.partner_imones, R.drawable.partner_imones, R.id.partner_layout_row3, R.string.partner_imones_link, 1),
        /**
         * Only entry with ratio 0.5, so its tile is half as tall as it is wide, while the others
         * are square.
         */
        ES(R.string.partner_es, R.drawable.partner_es, R.id.partner_layout_row4, R.string.partner_es_link, 0.5),
        ;

        private int title;
        private int icon;
        private int row;
        private int url;
        private double heightRatio;

        private Partners(int title, int icon, int row, int url, double heightRatio) {
            this.title = title;
            this.icon = icon;
            this.row = row;
            this.url = url;
            this.heightRatio = heightRatio;
        }

        public int getTitle() {
            return title;
        }

        public int getIcon() {
            return icon;
        }

        public int getRow() {
            return row;
        }

        public int getUrl() {
            return url;
        }

        public double getHeightRatio() {
            return heightRatio;
        }
    }

    /**
     * Tile view: a bordered RelativeLayout that holds a centred icon and a bottom-aligned title,
     * and opens its link when clicked.
     */
    private class SqueredRelativeLayout extends RelativeLayout implements View.OnClickListener {
        private String url;
        double heightRatio;
        private Context context;

        public SqueredRelativeLayout(Context context, double heightRatio) {
            super(context);
            this.context = context;
            this.heightRatio = heightRatio;

            // Weight 1 with fill-parent width makes tiles in the same row share its width equally,
            // with a 5-pixel margin on each side.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.weight = 1.0f;
            layoutParams.setMargins(5, 5, 5, 5);
            setLayoutParams(layoutParams);
            setBackgroundResource(R.drawable.border);
            // Lets the dialog be dismissed with back; this runs again for each tile built.
            SponsorsDialog.this.setCancelable(true);
            setOnClickListener(this);
        }

        public void setIcon(int iconId) {
            ImageView image = new ImageView(context);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
            image.setLayoutParams(layoutParams);
            image.setImageResource(iconId);
            image.setPadding(0, 0, 0, 5);
            addView(image);
        }

        /**
         * Resolves the resource id to text and defers to the String overload, which does the view
         * work.
         */
        public void setTitle(int titleId) {
            String title = context.getString(titleId);
            setTitle(title);
        }

        public void setTitle(String title) {
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

            TextView partnerTitle = new TextView(context);
            partnerTitle.setLayoutParams(layoutParams);
            partnerTitle.setText(title);

            addView(partnerTitle);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Only the offered width is used; the incoming height spec is ignored.
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int widthMeasure = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
            // Height is the width times the ratio, both exact: for a width of 300, ratio 1 gives
            // 300 by 300 and ratio 0.5 gives 300 by 150.
            int heightMeasure = MeasureSpec.makeMeasureSpec((int) (heightRatio * width), MeasureSpec.EXACTLY);
            // Narrow tiles get a fixed height of 110 regardless of ratio, so a width of 100 gives
            // 100 by 110.
            if (width < 110) {
                widthMeasure = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
                heightMeasure = MeasureSpec.makeMeasureSpec(110, MeasureSpec.EXACTLY);
            }
            super.onMeasure(widthMeasure, heightMeasure);
        }

        public void setUrl(String url) {
            this.url = url;
        }

        @Override
        public void onClick(View v) {
            // The stored url must have been set by setUrl before a click, since it is parsed as-is
            // into the view intent.
            Intent browserIntent =
                    new Intent(Intent.ACTION_VIEW,
                            Uri.parse(url));
            context.startActivity(browserIntent);
        }
    }

}
