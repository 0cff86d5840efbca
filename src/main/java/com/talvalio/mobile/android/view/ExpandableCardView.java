/*
 * A card whose header toggles its body between a collapsed height and the full measured height of
 * its content, animating the height and rotating an arrow. Constructors apply fixed defaults, then
 * inflate the card layout into this view; onFinishInflate finds the header parts, inflates the
 * alert-setting form from a stub and wires header and arrow to the toggle. expand stores the
 * height to return to and collapse animates back to it, while the expanding and collapsing flags
 * keep that stored height fixed during an animation. The remaining getters read the form's fields.
 */
package com.talvalio.mobile.android.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.animation.Transformation;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.talvalio.mobile.android.R;
import com.talvalio.mobile.android.util.ExpandableCardviewUtils;

public class ExpandableCardView extends LinearLayout {

    private ImageButton    headerIcon,arrowBtn;
    private TextView       textViewTitle;

    private String         title;
    /**
     * Reset to the default by initAttributes; setAnimDuration changes it for later animations
     * only.
     */
    private long           animDuration = DEFAULT_ANIM_DURATION;

    private Drawable       iconDrawable;
    private View           innerView;
    private int            innerViewRes;

    private CardView       card;
    private ViewGroup      containerView;

    /**
     * Set by animateViews as soon as an animation starts, not when it ends, so a second click
     * during an animation reverses it.
     */
    private boolean        isExpanded = false;

    /**
     * True from the start of an expanding or collapsing animation until its final frame.
     */
    private boolean        isExpanding = false;
    private boolean        isCollapsing = false;

    private boolean        expandOnClick = false;
    private boolean        startExpanded = false;

    /**
     * Card height captured by expand when no animation is running; collapse animates back to it.
     * Example: card at 120 px, content measures 400 px, expand stores 120 and grows by 280;
     * collapse later shrinks 400 by 280 back to 120.
     */
    private int            previousHeight = 0;

    public static final int       DEFAULT_ANIM_DURATION = 350;
    /**
     * Direction codes for animateViews: they choose whether the distance is added or subtracted
     * and which way the arrow turns.
     */
    private static final int      EXPANDING = 1;
    private static final int      COLLAPSING = 0;

    // Config Object.
    private LinearLayout layout_editvalue;
    /**
     * These form fields, and layout_editvalue above, are bound only when the inner layout is
     * view_sensoralert; the form getters below rely on that.
     */
    private EditText edit_beginvalue;
    private EditText edit_endvalue;
    private EditText edit_delaynotifitime;
    private EditText edit_notificount;
    private EditText edit_continunotifitime;
    private EditText edit_notifimsg;
    private Spinner  spinner_enable;
    private Spinner  spinner_control;
    private CheckBox checkBox_appnotifi;

    /**
     * The interface On expanded listener.
     */
    public interface OnExpandedListener {

        void onExpandChanged(View view, boolean isExpanded);

    }

    /**
     * Told the direction on the last frame of each animation; while null, nobody is told.
     */
    private OnExpandedListener listener;

    // inflater layout xml.
    public ExpandableCardView (Context context, AttributeSet attrs) {

        // The attribute set reaches only the superclass; initAttributes ignores it and applies
        // fixed defaults before the layout is inflated.
        super(context, attrs);

        initAttributes(context, attrs);
        initView(context);



    }

    public ExpandableCardView (Context context, AttributeSet attrs, int defStyleAttr) {

        super(context, attrs, defStyleAttr);

        initAttributes(context, attrs);
        initView(context);

    }

    // inflater by activity.
    public ExpandableCardView(Context context, String title) {

        // Built from code, so no XML inflation of this view calls onFinishInflate; the constructor
        // calls it itself after storing the title, which onFinishInflate then copies into the
        // header text.
        super(context);

        initAttributes(context, null);
        this.title = title;

        initView(context);

        onFinishInflate();
    }

    private void initView(Context context) {

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing this as root attaches the inflated card as a child of this layout, which the
        // lookups in onFinishInflate depend on.
        inflater.inflate(R.layout.expandable_cardview, this);
    }

    private void initAttributes(Context context, AttributeSet attrs) {

        iconDrawable = null;

        // Every instance gets the alert-setting form as its body, with click toggling on and
        // starting collapsed.
        innerViewRes = R.layout.view_sensoralert;

        expandOnClick = true;
        animDuration = DEFAULT_ANIM_DURATION;
        startExpanded = false;

    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Header views are bound here, so setTitle and setIcon do nothing until this method has
        // run.
        RelativeLayout header = (RelativeLayout)findViewById(R.id.card_header);
        arrowBtn = (ImageButton)findViewById(R.id.card_arrow);
        textViewTitle = (TextView)findViewById(R.id.card_title);
        headerIcon = (ImageButton) findViewById(R.id.card_delete_icon);

        // Only a non-empty title replaces the layout's text; the XML constructors leave title
        // null.
        if (!TextUtils.isEmpty(title)) {
            textViewTitle.setText(title);
        }

        // iconDrawable is null after initAttributes, so on first inflation the icon keeps the
        // layout's own visibility.
        if (iconDrawable != null) {
            headerIcon.setVisibility(VISIBLE);
            headerIcon.setBackground(iconDrawable);
        }

        card = (CardView)findViewById(R.id.card_layout);

        // Inflates the alert form and binds its fields; every form getter depends on this having
        // run.
        setInnerView(innerViewRes);

        containerView = (ViewGroup)findViewById(R.id.card_container);

        // 卡片高度
        setElevation(ExpandableCardviewUtils.convertDpToPixels(getContext(), 4.0F));

        // With the duration set to zero the expansion finishes at once, then the stored duration
        // is restored. startExpanded is false after initAttributes, so this branch is skipped as
        // written.
        if (startExpanded) {
            setAnimDuration(0L);
            expand();
            setAnimDuration(animDuration);
        }

        if (expandOnClick) {
            // Header and arrow share one toggle listener; setOnClickListener later replaces only
            // the arrow's.
            header.setOnClickListener(defaultClickListener);
            arrowBtn.setOnClickListener(defaultClickListener);
        }

    }

    private final View.OnClickListener defaultClickListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            // Decides by isExpanded, which flips when an animation starts, so clicking
            // mid-animation sends the card back the other way.
            if (isExpanded()) {
                collapse();

            } else {
                expand();
            }
        }
    };

	/**
     * Expands the content.
     */
	public void expand() {
        // Taken before remeasuring, this is the height the animation starts from.
        int currentHeight = card.getHeight();

        // Only at rest is the height stored, so expanding during a collapse keeps the original
        // collapsed height as the return target.
        if (!this.isMoving()) {
            previousHeight = currentHeight;
        }

        // The card's own width, and as much height as its content needs.
        card.measure(MeasureSpec.makeMeasureSpec(card.getWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        // Full content height at the current width, for example 400 px while the card now stands
        // at 120 px, giving a gap of 280.
        int newMeasurdHeight = card.getMeasuredHeight();

        int gap = newMeasurdHeight - currentHeight;

        // A zero gap starts nothing: no flags change and the listener is not told.
        if (gap != 0) animateViews(currentHeight, gap, EXPANDING );
    }

    /**
     * Collapses the content.
     */
	public void collapse() {
        // After a finished expand the measured height is the expanded height, so the gap is the
        // distance back to previousHeight, e.g. 400 − 120 = 280.
        int currentMeasuredHeight = card.getMeasuredHeight();
        int gap = currentMeasuredHeight - previousHeight;

        // With a zero gap isExpanded stays true and no animation runs.
        if (gap != 0) animateViews(currentMeasuredHeight, currentMeasuredHeight - previousHeight, COLLAPSING );
    }

    /**
     * Getter to know if the view is expanded.
     *
     * @return {@code true} if expanded, {@code false} otherwise
     */
    public boolean isExpanded() {
        return isExpanded;
    }

    /**
     * Builds a height animation and an arrow rotation that run together for animDuration. Each
     * frame sets the card and its container to initialHeight plus or minus distance times the
     * elapsed fraction: expanding from 120 by 280, halfway gives 260; collapsing from 400 by 280,
     * halfway also gives 260.
     */
    private void animateViews(final int initialHeight, final int distance, final int animationType) {
        Animation anim = new Animation() {

            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {

                // On the last frame the flags clear before the listener runs, so the listener sees
                // a card at rest.
                if (interpolatedTime == 1) {


                    isExpanding = false;
                    isCollapsing = false;

                    if (listener != null) {
                        if (animationType == EXPANDING) {
                            listener.onExpandChanged(card, true);

                        } else {
                            listener.onExpandChanged(card, false);
                        }
                    }
                }

                // The product is cast to int, so intermediate heights are truncated; requesting
                // layout on the container makes the new height take effect.
                card.getLayoutParams().height = (int) (animationType == EXPANDING ?
                        initialHeight + (distance * interpolatedTime) :
                        initialHeight - (distance * interpolatedTime));
                card.findViewById(R.id.card_container).requestLayout();

                // The container is given the same height as the card on each frame.
                containerView.getLayoutParams().height = (int) (animationType == EXPANDING ?
                        initialHeight + (distance * interpolatedTime) :
                        initialHeight - (distance * interpolatedTime));
                
            }

            @Override
            public boolean willChangeBounds() {
                // Tells the framework the animation changes view bounds.
                return true;
            }

        };

        RotateAnimation arrowAnim;

        if (animationType == EXPANDING) {

            // The arrow turns half a turn about its centre, 0 to 180 degrees on expand and back on
            // collapse.
            arrowAnim = new RotateAnimation(0, 180, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);

        } else {
            arrowAnim = new RotateAnimation(180, 0, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);

        }

        // fillAfter keeps the arrow at its final angle once the rotation ends.
        arrowAnim.setFillAfter(true);
        arrowAnim.setDuration(animDuration);

        anim.setDuration(animDuration);

        // Flags are set before starting so a click during the animation sees the card as moving.
        isExpanding = animationType == EXPANDING;
        isCollapsing = animationType == COLLAPSING;

        // The height animation runs on this layout, while its frames resize the card and
        // container.
        startAnimation(anim);
        Log.d("SO", "Started animation: "  + ((animationType == EXPANDING) ? "Expanding" : "Collapsing"));

        arrowBtn.startAnimation(arrowAnim);

        // From here isExpanded reflects the target state, not the height currently shown.
        isExpanded = animationType == EXPANDING;

    }

    private boolean isExpanding() {
        return isExpanding;
    }

    private boolean isCollapsing() {
        return isCollapsing;
    }

    private boolean isMoving() {
        // True while either animation runs; expand uses it to avoid overwriting previousHeight.
        return isExpanding() || isCollapsing();
    }

    /**
     * Sets on expanded listener.
     *
     * @param listener the listener
     */
    public void setOnExpandedListener(OnExpandedListener listener) {
        // Replaces any earlier listener; only one is kept.
        this.listener = listener;
    }

    /**
     * Removes a custom {@link OnExpandedListener} from the expandable card view, if any
     */
    public void removeOnExpandedListener() {
        this.listener = null;
    }

    /**
     * Sets title.
     *
     * @param title the title
     */
    public void setTitle(String title) {

        // Changes only the shown text, not the title field; before onFinishInflate the call has no
        // effect.
        if (textViewTitle != null) {
            textViewTitle.setText(title);
        }
    }

    /**
     * Sets title.
     *
     * @param resource the resource
     */
    public void setTitle(int resource) {

        if (textViewTitle != null) {
            textViewTitle.setText(resource);
        }
    }

    /**
     * Sets icon.
     *
     * @param drawable the drawable
     */
    public void setIcon(Drawable drawable) {
        // Stores and shows the drawable only once the header is bound; visibility is left
        // unchanged.
        if (headerIcon != null) {
            headerIcon.setBackground(drawable);
            iconDrawable = drawable;
        }
    }

    /**
     * Sets icon.
     *
     * @param resource the resource
     */
    public void setIcon(int resource) {
        if (headerIcon != null) {
            iconDrawable = ContextCompat.getDrawable(getContext(), resource);
            headerIcon.setBackground(iconDrawable);
        }
    }

    public View getIcon() {
        return headerIcon;
    }

    public void setIconVisbility(boolean isShow){
        // Swaps in the platform delete icon on every call, replacing any drawable set through
        // setIcon, then shows the button or removes it from layout.
        headerIcon.setBackground(getResources().getDrawable(android.R.drawable.ic_delete));
        headerIcon.setVisibility(isShow?View.VISIBLE:View.GONE);
    }

    /**
     * Sets inner view.
     *
     * @param resource the resource
     */
    public void setInnerView(int resource) {
        // Inflates the given layout in place of the stub and keeps the result as innerView.
        ViewStub innerViewStub = (ViewStub)findViewById(R.id.card_stub);
        innerViewStub.setLayoutResource(resource);
        innerView = innerViewStub.inflate();


        // Only the alert form's layout binds the form fields; any other resource leaves them
        // unbound.
        if(resource==R.layout.view_sensoralert){
            layout_editvalue = (LinearLayout) innerView.findViewById(R.id.layout_editvalue);
            edit_beginvalue = (EditText) innerView.findViewById(R.id.edit_beginvalue);
            edit_endvalue = (EditText) innerView.findViewById(R.id.edit_endvalue);
            edit_delaynotifitime = (EditText) innerView.findViewById(R.id.edit_delaynotifitime);
            edit_notificount = (EditText) innerView.findViewById(R.id.edit_notificount);
            edit_continunotifitime = (EditText) innerView.findViewById(R.id.edit_continunotifitime);
            edit_notifimsg = (EditText) innerView.findViewById(R.id.edit_notifimsg);

            spinner_enable = (Spinner) innerView.findViewById(R.id.spinner_enable);

            spinner_control = (Spinner) innerView.findViewById(R.id.spinner_control);
            checkBox_appnotifi = (CheckBox) innerView.findViewById(R.id.checkBox_appnotifi);
        }
    }

    /**
     * Gets inner view.
     *
     * @return the inner view
     */
    public View getInnerView() {
        return innerView;
    }

    @Override
    public void setOnClickListener(OnClickListener onClickListener) {
        // The custom listener replaces the arrow's toggle and is also set on this layout; the
        // header keeps its default toggle.
        if (arrowBtn != null) {
            arrowBtn.setOnClickListener(onClickListener);
        }

        super.setOnClickListener(onClickListener);
    }

    /**
     * Gets anim duration.
     *
     * @return the anim duration
     */
    public long getAnimDuration() {
        return animDuration;
    }

    /**
     * Sets anim duration.
     *
     * @param animDuration the anim duration
     */
    public void setAnimDuration(long animDuration) {
        // Read when the next animation is built, so a running animation keeps its duration.
        this.animDuration = animDuration;
    }



    public void setEnableVisibility(boolean visibility) {
        // Showing the spinner makes the value fields INVISIBLE, which keeps their space, rather
        // than GONE; hiding it shows them again.
        spinner_enable.setVisibility(visibility ? View.VISIBLE : View.GONE);
        layout_editvalue.setVisibility(visibility ? View.INVISIBLE : View.VISIBLE);
    }

    public Double getBeginValue(){
        // Parses trimmed text; empty or non-numeric input throws NumberFormatException, and the
        // end value below behaves the same.
        return Double.parseDouble(edit_beginvalue.getText().toString().trim());
    }
    public Double getEndValue(){
        return Double.parseDouble(edit_endvalue.getText().toString().trim());
    }

    public Boolean getValueEnable() {
        // The first spinner entry counts as enabled; any other position counts as disabled.
        return (spinner_enable.getSelectedItemPosition() == 0) ? true : false;
    }

    public Integer getDelayNotifiTime() {
        // Parses trimmed text as an int; blank, decimal or out-of-range input throws
        // NumberFormatException, and the next two getters behave the same.
        return Integer.parseInt(edit_delaynotifitime.getText().toString().trim());
    }

    public Integer getNotifiCount() {
        return Integer.parseInt(edit_notificount.getText().toString().trim());
    }

    public Integer getContinuNotifiTime() {
        return Integer.parseInt(edit_continunotifitime.getText().toString().trim());
    }

    public String getNotifiMsg() {
        // Returned untrimmed, unlike the numeric fields.
        return edit_notifimsg.getText().toString();
    }

    public boolean getCheckboxAppNotifi() {
        return checkBox_appnotifi.isChecked();
    }


    public void setSpinnerControlList(String[] controlList) {
        // A new adapter replaces the control spinner's previous options.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(),
                android.R.layout.simple_spinner_dropdown_item,
                controlList);
        spinner_control.setAdapter(adapter);
    }


    public String getSpinnerControlStr() {
        // Needs at least one option: with an empty list getSelectedItem returns null.
        return spinner_control.getSelectedItem().toString();
    }

}
