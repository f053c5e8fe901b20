/*
 * Builds an answer control from the cview_answer_button layout, which holds a text button and an
 * image button inside buttonContainer. setShowImage shows one and hides the other. Styled
 * attributes, read by index, supply the text, sizes, the two countdown-bar colors and four
 * background resources (default, selected, correct, wrong), which the state setters swap in.
 * startCountdown fills a thin bar by resizing two weighted views over two seconds and then calls
 * the listener. Clicks on either inner button go to the same listener.
 */
package com.talrelin.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.CountDownTimer;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.talrelin.classes.Globals;
import com.talrelin.classes.ScreenUtils;
import com.talrelin.intrebari.cultura.generala.AttrResources;
import com.talrelin.intrebari.cultura.generala.R;

public class AnswerButton extends RelativeLayout {
	private RelativeLayout rlButtons;
    private ImageButton answerImageButton;
    private Button answerButton;
    private Context context;
	
	/**
	 * onAnswerClick fires only when a listener is set. onCountdownFinished is called with no null
	 * check, so a listener must be set before startCountdown.
	 */
	public interface AnswerListener
	{
		void onAnswerClick(AnswerButton button);
		void onCountdownFinished(AnswerButton button);
	}
	
	private AnswerListener listener;
	
	public void setAnswerButtonInterface(AnswerListener listener)
	{
		this.listener = listener;
	}
	
	/**
	 * Returns the Context passed to the constructor.
	 */
	private Context getApplicationContext()
	{
		return context;
	}

	public AnswerButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		this.imageUrl = "";
		this.imageWidth = -1;
		this.imageResId = -1;
		this.selected = this.oppSelected = false;
		init(attrs, 0);
	}

	private final float defaultTextSize = 20, defaultHintThickness = 2;
	private final int defaultSelectedColor = Color.parseColor("#FFfad405");
	private final int defaultUnselectedColor = Color.parseColor("#FFdddddd");

	private String answerText = "";			// contine raspunsul
	private float textSize =
            defaultTextSize;   			// margimea textului afisat (textul afisat)
	private float hintRowThickness =
            defaultHintThickness;		// grosimea bandei care da o indicatie despre un anumit raspuns
	private int topColor =
            defaultSelectedColor;   		// culoarea din stanga a barei
	private int bottomColor =
            defaultUnselectedColor;		// culoarea din dreapta a barei

    // contine bounds pentru imagini
    private String imageUrl = "";
    private int imageWidth = -1;
    private int imageResId = -1;

	/**
	 * init overwrites this from attribute index 9, which defaults to false. The text button
	 * therefore starts disabled unless that attribute is true.
	 */
	private boolean enabled = true;
    private boolean selected = false;
	
	private boolean oppSelected = false;
	
	/**
	 * Each is -1 when its attribute is absent from the XML.
	 */
	private int defaultBackgroundRes, selectedBackgroundRes, 
				correctBackgroundRes, wrongBackgroundRes;
	
    private void init(AttributeSet attrs, int defStyle) {

        // Load attributes
        final TypedArray a = getContext().getTheme().obtainStyledAttributes(
                attrs, AttrResources.AnswerButtonStyle.AnswerButton, defStyle, 0);
        
        try
        { 	
        	// Indices follow the order of AttrResources.AnswerButtonStyle.AnswerButton, since
        	// obtainStyledAttributes indexes values by their position in that array. Reordering
        	// the array changes what each index reads.
        	answerText = a.getString(0);
        	
        	if (answerText == null)
        		answerText = "";
        	
            textSize = a.getDimension(1, defaultTextSize);
            hintRowThickness = a.getDimension(6, defaultHintThickness);
            
            topColor = a.getColor(5, defaultSelectedColor);
            bottomColor = a.getColor(4, defaultUnselectedColor);
            
            this.enabled = a.getBoolean(9, false);
            
            defaultBackgroundRes = a.getResourceId(3, -1);
            selectedBackgroundRes = a.getResourceId(7, -1);
            correctBackgroundRes = a.getResourceId(2, -1);
            wrongBackgroundRes = a.getResourceId(8, -1);

			// getDimension returns pixels. These values go through ScreenUtils.pxToDp here and are
			// later passed through toScaledPx again by setHintRowThickness and
			// setBtnAnswerTextSize.
			hintRowThickness = ScreenUtils.pxToDp(hintRowThickness, context);
            textSize = ScreenUtils.pxToDp(textSize, context);
        }
        catch(Exception ex)
        {
        	// A failure leaves whichever fields were read so far plus their defaults. Inflation
        	// and setup continue.
        	Globals.handleException(ex);
        }
        finally
        {
            // Calling this method is required before reusing the TypedArray later.
            a.recycle();
        }
        
        // laoyutul butonului
        inflate(getContext(), R.layout.cview_answer_button, this);

        // bara reprezentand procentajul
        percentageBar = (RelativeLayout) findViewById(R.id.rlvPercentage);
        
        // This initial one-unit height is replaced by setHintRowThickness further down.
        int corr = ScreenUtils.toScaledPxInt(1, this.getApplicationContext());
        percentageBar.getLayoutParams().height = corr;
        
        // contine cele doua view-uri careia i se modifa proportiaa
        percentageContainer = (LinearLayout)findViewById(R.id.lin);
        
        // cele doua view-uri din interrioul lui percentage;
        leftView = findViewById(R.id.v1);
        rightView = findViewById(R.id.v2);
        
        rlButtons = (RelativeLayout) findViewById(R.id.rl1);
        
        buttonContainer = (RelativeLayout)findViewById(R.id.ibtnContainer);
        
        corr = ScreenUtils.toScaledPxInt(2, this.getApplicationContext());
        buttonContainer.setPadding(corr, corr, corr, corr);
        
        answerImageButton = (ImageButton) findViewById(R.id.ibtnAnswer);
        
        int margin = ScreenUtils.toScaledPxInt(2, this.getApplicationContext());
        ViewGroup.LayoutParams lpTemp = answerImageButton.getLayoutParams();
        
        if (lpTemp instanceof LinearLayout.LayoutParams)
        {
        	((LinearLayout.LayoutParams)lpTemp).setMargins(margin, margin, margin, margin);
        }
        else if (lpTemp instanceof RelativeLayout.LayoutParams)
        {
        	((RelativeLayout.LayoutParams)lpTemp).setMargins(margin, margin, margin, margin);
        }
        else if (lpTemp instanceof FrameLayout.LayoutParams) 
        {
        	((FrameLayout.LayoutParams)lpTemp).setMargins(margin, margin, margin, margin);
        }
        else if (lpTemp instanceof GridLayout.LayoutParams)
        {
        	((GridLayout.LayoutParams)lpTemp).setMargins(margin, margin, margin, margin);
        }
        else
        {
        	((LinearLayout.LayoutParams)lpTemp).setMargins(margin, margin, margin, margin);
        }
        
        answerButton = (Button) findViewById(R.id.btnAnswer);
        
        int hPadding = ScreenUtils.toScaledPxInt(5, this.getApplicationContext());
        
        answerButton.setPadding(hPadding, 0, hPadding, 0);

        // The text button switches buttonContainer to the correct background before notifying the
        // listener. The image button's handler below does not change any background.
        answerButton.setOnClickListener(new OnClickListener()
        {
			@Override
			public void onClick(View view)
			{
				if (listener != null)
				{
					buttonContainer.setBackgroundResource(correctBackgroundRes);
					listener.onAnswerClick(AnswerButton.this);
				}
			}
        });
        
        answerImageButton.setOnClickListener(new OnClickListener()
        {
			@Override
			public void onClick(View view) 
			{
				if (listener != null)
				{
					listener.onAnswerClick(AnswerButton.this);
				}
			}
        });

        answerButton.setAllCaps(false);

        // The enabled attribute is applied only to the text button here. The image button keeps
        // its inflated state until setEnabled is called.
        answerButton.setEnabled(enabled);
       
        answerButton.setBackgroundResource(defaultBackgroundRes);
        
        answerButton.setTextColor(
        		ContextCompat.getColor(context, R.color.defaultAnswerTextColor));

        
        setHintRowThickness(hintRowThickness);
        
        // The bar stays hidden until startCountdown shows it, and reset hides it again.
        percentageBar.setVisibility(View.INVISIBLE);
        
        answerImageButton.setBackgroundColor(Color.TRANSPARENT);

        buttonContainer.setBackgroundResource(defaultBackgroundRes);
        
        if(imageUrl != null && imageUrl.length() > 0)
        {
        	RequestCreator imgR = Picasso.with(context).load(imageUrl);
        	imgR.fit();
        	
        	imgR = imgR.centerCrop().error(imageWidth).placeholder(imageResId);
        	imgR.into(answerImageButton);
        }
        else if (imageResId > 0)
        {
        	RequestCreator imgR = Picasso.with(context).load(imageResId);
        	imgR.fit();
        	
        	imgR = imgR.centerCrop();
        	imgR.into(answerImageButton);
        }
        
        answerButton.setText(answerText);
        setBtnAnswerTextSize(textSize);
        
        // Starts in text mode. setShowImage(true) swaps to the image container.
        buttonContainer.setVisibility(View.GONE);
        answerButton.setVisibility(View.VISIBLE);
    }
    
    /**
     * Reloads with an empty URL but keeps the remembered placeholder, so an image is loaded only
     * when imageResId is above 0. Text, selection, opponent flag, backgrounds and the bar all
     * return to their initial state.
     */
    public void reset()
    {
    	setShowImage(false);
    	setSelected(false);
    	loadImage("", this.imageWidth, this.imageResId);
    	setBtnAnswerText("");
    	oppSelected = false;
    	
    	answerButton.setBackgroundResource(defaultBackgroundRes);
    	buttonContainer.setBackgroundResource(defaultBackgroundRes);
    	percentageBar.setVisibility(View.INVISIBLE);
    }
    
    
    
    /**
     * Runs for a fixed 2000 ms with 10 ms ticks, whatever the value of time. Here time only scales
     * the weights. Each call starts a new timer.
     */
    public void startCountdown(final float time)
    {
    	// aplic culorile
    	percentageBar.setVisibility(View.VISIBLE);
    	leftView.setBackgroundColor(topColor);
    	rightView.setBackgroundColor(bottomColor);
    	
    	final long totalT = 2000;
    	// Width 0 lets the LinearLayout split the bar's width in proportion to the weights.
    	final LinearLayout.LayoutParams leftParams = new LinearLayout.LayoutParams(
    			0, LinearLayout.LayoutParams.MATCH_PARENT);
    	
    	final LinearLayout.LayoutParams rightParams = new LinearLayout.LayoutParams(
    			0, LinearLayout.LayoutParams.MATCH_PARENT);
    	
    	new CountDownTimer(totalT, 10)
    	{

			@Override
			public void onFinish() 
			{
				// No null check, so a missing listener throws when the timer finishes.
				listener.onCountdownFinished(AnswerButton.this);
			}

			@Override
			public void onTick(long remaining) 
			{
				// Example: time 100, remaining 1500 gives perc 0.25 and pTime 25, so the left
				// weight is 25 and the right weight is 75.
				float perc = (totalT - remaining) / (float)totalT;
				float pTime = perc * time;
				leftParams.weight = Math.max(pTime, 0);
				
				leftView.setLayoutParams(leftParams);
				
				// The two weights sum to 100 only when time is 100. If time is above 100, the
				// right weight is clamped to 0 near the end.
				rightParams.weight = Math.max(100 - pTime, 0);
				rightView.setLayoutParams(rightParams);
			}
		}.start();
    }
    
    /**
	 * @param bckRes the background resource to set
	 */
	public void setBackgroundRes(int bckRes) 
	{
		// Both the text button and the image container get the resource, so it shows in either
		// mode.
		answerButton.setBackgroundResource(bckRes);
    	buttonContainer.setBackgroundResource(bckRes);
	}
	
	/**
	 * h is used as the loader's placeholder, passed as imageResId. The width is
	 * applied only when it is above 0, and h only when it is above 0. An empty or null URL falls
	 * back to loading h as a resource.
	 */
	public void loadImage(String url, int w, int h) 
    {
    	// The values are stored before loading so that reset can reuse imageWidth and imageResId.
    	this.imageUrl = url;
        this.imageWidth = w;
        this.imageResId = h;
        
        if(imageUrl != null && imageUrl.length() > 0)
        {
        	// Here w is passed to error() as a drawable resource, and h to placeholder().
        	if(h > 0 && w > 0)
            {
            	RequestCreator imgR = Picasso.with(context).load(imageUrl);
            	imgR.fit();
            	
            	imgR = imgR.centerCrop().error(w).placeholder(h);
            	imgR.into(answerImageButton);
            }
            else if(h <= 0)
            {
            	if (w > 0)
            	{
            		RequestCreator imgR = Picasso.with(context).load(imageUrl);
                	imgR.fit();
                	
                	imgR = imgR.centerCrop().error(w);
                	imgR.into(answerImageButton);
            	}
            	else
            	{
            		// Neither w nor h is above 0, so the image loads with no error or placeholder
            		// drawable.
            		RequestCreator imgR = Picasso.with(context).load(imageUrl);
                	imgR.fit();
                	
                	imgR = imgR.centerCrop();
                	
                	imgR.into(answerImageButton);
            	}
            }
            else
            {
            	// Only h is above 0, so it becomes the placeholder and no error drawable is set.
            	RequestCreator imgR = Picasso.with(context).load(imageUrl);
            	imgR.fit();
            	imgR = imgR.centerCrop().placeholder(h);
            	imgR.into(answerImageButton);
            }
        }
        else if (h > 0)
        {
            // With no URL, h is loaded directly as a resource. When h is also 0 or less, nothing
            // is loaded and the previous image stays.
            RequestCreator imgR = Picasso.with(context).load(h);
        	imgR.fit();
            imgR = imgR.centerCrop();
        	imgR.into(answerImageButton);
        }
    }
	
	
	@Override
	public boolean isEnabled()
	{
		// Returns this class's own flag, which setEnabled keeps in step with the View state.
		return this.enabled;
	}
	
	@Override
	public boolean isSelected()
	{
		// Returns this class's own flag. setSelected does not call super, so the layout's own View
		// selected state never changes.
		return this.selected;
	}
	
    public void setBtnAnswerText(String answerText)
    {
        this.answerText = answerText;
        answerButton.setText(answerText);
        // Layout is requested because the new text may change the button's measured size.
        invalidate();
        requestLayout();
    }

    public void setBtnAnswerTextSize(float textSize)
    {
        this.textSize = textSize;
        // The unscaled value is stored, and only the scaled one goes to the button.
        // Button.setTextSize(float) treats its argument as sp.
        float pTextSize = ScreenUtils.toScaledPx(this.textSize, getContext());
        answerButton.setTextSize(pTextSize);
    }

    /**
     * Changes both views so the result shows in text mode and in image mode.
     */
    public void setCorrect(boolean correct)
    {
    	if (correct)
    	{
    		answerButton.setBackgroundResource(correctBackgroundRes);
    		buttonContainer.setBackgroundResource(correctBackgroundRes);
    	}
    	else
    	{
    		answerButton.setBackgroundResource(wrongBackgroundRes);
    		buttonContainer.setBackgroundResource(wrongBackgroundRes);
    	}
    }
    
    @Override
    public void setEnabled(boolean value)
    {
    	// Propagates to both inner buttons, since clicks are handled on them rather than on this
    	// layout.
    	super.setEnabled(value);
    	this.enabled = value;
        answerImageButton.setEnabled(value);
        answerButton.setEnabled(value);
    }
    
    @Override
    public void setSelected(boolean selected)
    {
    	this.selected = selected;
        // Selection is passed to the inner views so that state-list backgrounds can react to it.
        answerButton.setSelected(selected);
        buttonContainer.setSelected(selected);
    }

    public void setHintRowThickness(float newRowThickness) {
        this.hintRowThickness = newRowThickness;
        
        int hRowThickness = ScreenUtils.toScaledPxInt(this.hintRowThickness, 
        		this.getApplicationContext());
        
        // Sets the bar's height. It takes effect on the next layout pass.
        percentageBar.getLayoutParams().height = hRowThickness;
    }
    
    public void setShowImage(boolean val)
    {
    	// Exactly one of the two views is visible: GONE removes the other from layout entirely.
    	buttonContainer.setVisibility(val ? View.VISIBLE : View.GONE);
    	answerButton.setVisibility(val ? View.GONE : View.VISIBLE);
    }

    public void setOppSelected(boolean val) {
    	// Only stored here. reset clears it.
    	this.oppSelected = val;
    }

    private LinearLayout percentageContainer;

    /**
     * Their weights are rewritten on every countdown tick.
     */
    private View leftView, rightView;
    private RelativeLayout percentageBar, buttonContainer;

}
