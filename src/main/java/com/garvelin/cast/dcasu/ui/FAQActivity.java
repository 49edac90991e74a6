/*
 * Shows a help screen of fixed questions, each of which expands in place to reveal a nested list
 * of answer lines. start() builds the launching intent and may attach a PlaybackState extra.
 * onCreate reads that extra back, and buildQuestions turns it into an auto-expand flag on at most
 * one QuestionItem. QuestionAdapter's bind step uses that flag once, opening the row and scrolling
 * the outer NestedScrollView to it. Each question row builds its own AnswerAdapter over that
 * question's answer strings, and the parent class does the drawer and toolbar wiring through the
 * id-returning overrides.
 */
package com.garvelin.cast.dcasu.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvelin.android.utils.AppLogger;
import com.garvelin.android.utils.UiUtils;
import com.garvelin.android.utils.widgets.ContactUsDialog;
import com.garvelin.android.utils.widgets.RecyclerViewLinearLayout;
import com.garvelin.cast.dcasu.R;
import com.garvelin.cast.util.connectsdkhelper.control.CastSessionManager;
import com.garvelin.cast.util.connectsdkhelper.ui.CastPlayerListener;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class FAQActivity extends NavDrawerActivity {
	private static final String LOG_TAG2 = FAQActivity.class.getSimpleName();

	/**
	 * Keeps the answer TextView found once in the inflated faq_answer_item row, so binding only
	 * has to set text.
	 */
	private final class AnswerViewHolder extends RecyclerView.ViewHolder {
		private final TextView answerText;

		public AnswerViewHolder(View itemView) {
			super(itemView);
			
			answerText = (TextView)itemView.findViewById(R.id.answer);
		}
		
	}
	
	/**
	 * Flat adapter over one question's answer strings. There is a single view type, so viewType is
	 * ignored, and the item count follows the list size, so an empty list shows no rows.
	 */
	public class AnswerAdapter extends RecyclerView.Adapter {
		private final Context context;
		private final List<String> answers;
		
		public AnswerAdapter(Context context, List<String> answers) {
			this.context = context;
			this.answers = answers;
		}
		
		@NonNull
		public AnswerViewHolder createAnswerViewHolder(ViewGroup parent, int viewType) {
			LayoutInflater inflater = LayoutInflater.from(context);
			// attachToRoot is false because RecyclerView adds the row itself; passing parent still
			// lets the row's layout params be resolved against it.
			return new AnswerViewHolder(inflater.inflate(R.layout.faq_answer_item, parent, false));
		}
		public void bindAnswerViewHolder(final AnswerViewHolder answerViewHolder, int position) {
			String answer = answers.get(position);
			
			answerViewHolder.answerText.setText(answer);
		}

		@Override
		public int getItemCount() {
			return answers.size();
		}
		
		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			// The cast holds because onCreateViewHolder in this adapter only returns
			// AnswerViewHolder instances.
			bindAnswerViewHolder((AnswerViewHolder) holder, position);
		}

		@NonNull
		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return createAnswerViewHolder(parent, viewType);
		}
	}
	
	/**
	 * Adapter over the QuestionItem list built by buildQuestions. Each bind gives the row a fresh
	 * linear layout manager and a fresh AnswerAdapter, so a recycled row's nested list is rebuilt
	 * for its new question.
	 */
	public class QuestionAdapter extends RecyclerView.Adapter {
		private final Context context;
		private final List<QuestionItem> questions;
		
		public QuestionAdapter(Context context, List<QuestionItem> questions) {
			this.context = context;
			this.questions = questions;
		}
		
		@NonNull
		public QuestionViewHolder createQuestionViewHolder(ViewGroup parent, int viewType) {
			LayoutInflater inflater = LayoutInflater.from(context);
			return new QuestionViewHolder(inflater.inflate(R.layout.faq_question_and_answer_item, parent, false));
		}
		public void bindQuestionViewHolder(final QuestionViewHolder questionViewHolder, int position) {
			final QuestionItem faqQuestion = questions.get(position);
			
			questionViewHolder.questionText.setText(faqQuestion.getQuestion());
			questionViewHolder.answerList.setLayoutManager(new RecyclerViewLinearLayout(context));
			questionViewHolder.answerList.setAdapter(new AnswerAdapter(context, faqQuestion.getAnswers()));
			
			// The flag is cleared after use, so a later rebind of the same position does not
			// expand it and scroll to it again; only the first bind jumps to the requested
			// question.
			if(faqQuestion.isAutoExpanded()) {
				questionViewHolder.setExpanded(true);
				faqQuestion.setAutoExpanded(false);
			}
		}

		@Override
		public int getItemCount() {
			return questions.size();
		}
		
		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			// The cast holds because onCreateViewHolder here only returns QuestionViewHolder
			// instances.
			bindQuestionViewHolder((QuestionViewHolder) holder, position);
		}

		@NonNull
		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return createQuestionViewHolder(parent, viewType);
		}

		/**
		 * One question row. The visibility of the nested answer list is the expanded state, and
		 * the arrow icon mirrors that state.
		 */
		public class QuestionViewHolder extends RecyclerView.ViewHolder {
			private final TextView questionText;
			private final RecyclerView answerList;
			private final View questionLayout;
			private final ImageView arrowIcon;

			public QuestionViewHolder(View itemView) {
				super(itemView);
				
				questionText = (TextView)itemView.findViewById(R.id.faq_question);
				answerList = (RecyclerView)itemView.findViewById(R.id.faq_answer_list);
				questionLayout = itemView.findViewById(R.id.question_layout);
				arrowIcon = (ImageView)itemView.findViewById(R.id.answer_up_down);
				
				// One toggle is shared by the question text and the arrow. A GONE answer list is
				// expanded without scrolling, because the tapped row is already on screen. Any
				// other visibility collapses the list and turns the arrow down.
				View.OnClickListener click = new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (answerList.getVisibility() == View.GONE) {
							setExpanded(false);
						} else {
							answerList.setVisibility(View.GONE);
							arrowIcon.setImageResource(R.drawable.ic_keyboard_arrow_down_black_24dp);
						}
					}
				};
				questionText.setOnClickListener(click);
				arrowIcon.setOnClickListener(click);
			}
			
			// Shows the answers; when scroll is true the question is also scrolled into view.
			private void setExpanded(boolean scroll) {
				answerList.setVisibility(View.VISIBLE);
				arrowIcon.setImageResource(R.drawable.ic_keyboard_arrow_up_black_24dp);
				final TextView finalQuestion = questionText;
				if (scroll) {
					// Posting defers the work until after the pending layout pass, so the offset
					// that UiUtils.verticalOffset reports for the question inside scrollView is
					// measured with the answers already shown. scrollTo then moves that question
					// to the top of the view.
					scrollView.post(new Runnable() { 
			            public void run() { 
			            	int relativeTop = UiUtils.verticalOffset(scrollView, finalQuestion);
			                scrollView.scrollTo(0, relativeTop);
			            } 
			        });
				}
			}
		}
	}
	
	private RecyclerView questionList;
	private NestedScrollView scrollView;
	/**
	 * Fetched when the activity is constructed, from the application cast to CastPlayerListener.
	 * buildQuestions asks it whether a device is connected and for that device's name.
	 */
	protected CastSessionManager connectSdkHelper = CastSessionManager.getInstance((CastPlayerListener) getApplication());
	
	/**
	 * Records a "faq" event with the caller's class name and the question's text, or null, then
	 * starts this activity. The PlaybackState is put under "FAQQuestionType" only when it is
	 * non-null; onCreate treats a missing extra as NONE.
	 */
	public static void start(Activity context, QuestionItem.PlaybackState question) {
		AppLogger.trackEvent("faq", context.getClass().getSimpleName(), 
				question == null ? null : question.toString());
		Intent faqIntent = new Intent(context, FAQActivity.class);
		if (question != null) {
			faqIntent.putExtra("FAQQuestionType", question);
		}
		context.startActivity(faqIntent);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Assigned before the adapter is set, because question rows use scrollView when an
		// auto-expanded row binds.
		scrollView = (NestedScrollView)findViewById(R.id.scroll);

		QuestionItem.PlaybackState questionType = QuestionItem.PlaybackState.NONE;
		if(getIntent().hasExtra("FAQQuestionType")) {
			Serializable typeSer = getIntent().getSerializableExtra("FAQQuestionType");
			// start() is the code here that writes this extra, and it always stores a
			// PlaybackState there, so the cast holds for intents built by it.
			questionType = (QuestionItem.PlaybackState) typeSer;
		}
		
		List<QuestionItem> questions = buildQuestions(questionType);

		questionList = (RecyclerView)findViewById(R.id.faq_list);
		questionList.setLayoutManager(new RecyclerViewLinearLayout(this));
		questionList.setAdapter(new QuestionAdapter(this, questions));
		
		View contactUs = findViewById(R.id.contact_us);
		
		// Each click builds and shows a new dialog. The onSent callback does nothing, and
		// requiresEmail returns false.
		contactUs.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				new ContactUsDialog.ContactUsDialogBuilder(FAQActivity.this, new ContactUsDialog.ContactUsListener() {
					@Override
					public void onSent() {

					}

					@Override
					public boolean requiresEmail() {
						return false;
					}
				}).setHintRes(R.string.faq_contact_us_user_message_label).setMessageRes(R.string.faq_contact_us_user_message_long_description)
						.setEmailBody("FAQ Feedback")
						.setSubjectPrefix("Feedback for")
						.show();
			}
		});

        // With no question to expand, a scroll to the top is posted so that it runs after layout.
        // When a question is auto-expanded, setExpanded's own posted scroll sets the position
        // instead.
        if(questionType == QuestionItem.PlaybackState.NONE) {
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    scrollView.scrollTo(0, 0);
                }
            });
        }
	}
	
	/**
	 * The parent's refresh, ads, premium and floating-button hooks are left empty on this screen.
	 */
	@Override
	protected void refreshContent() {
	}
	
	@Override
	public void onAdsLoaded() {
	}

	@Override
	public void onPremiumChecked() {
	}

	@Override
	public void setFloatingClickListener(View.OnClickListener listener) {
	}

	/**
	 * These ids tell NavDrawerActivity which views in faq_activity hold the drawer, its menu and
	 * the toolbar. getNavMenuItemId is the item that gets checked on each resume.
	 */
	@Override
	protected int getDrawerLayoutId() {
		return R.id.drawer_layout;
	}

	@Override
	protected int getNavItemsContainerId() {
		return R.id.nav_drawer_items;
	}

	@Override
	protected int getToolbarId() {
		return R.id.toolbar;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.faq_activity;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected int getNavMenuItemId() {
		return R.id.nav_faq;
	}

	@NonNull
    private List<QuestionItem> buildQuestions(QuestionItem.PlaybackState questionToExpand) {
        List<QuestionItem> questions = new ArrayList<>();
        String appName = getString(R.string.app_name);
        String streamingDevice = getString(R.string.streaming_device_lowercase);
        // While a cast session is connected, the connected device's name replaces the generic
        // lowercase label in the first two buffering answers.
        if (connectSdkHelper.isConnected()) {
            streamingDevice = connectSdkHelper.getDeviceName();
        }

        QuestionItem buffering = new QuestionItem(getString(R.string.faq_question_video_buffers),
                getString(R.string.server_cast_buffering_message_1, appName, streamingDevice),
                getString(R.string.server_cast_buffering_message_2, streamingDevice),
                getString(R.string.server_cast_buffering_message_3),
                getString(R.string.server_cast_buffering_message_4)
        );
        questions.add(buffering);
        QuestionItem missStreamingDevice = new QuestionItem(getString(R.string.faq_question_missing_device),
                getString(R.string.faq_answer_missing_device_1),
                getString(R.string.faq_answer_missing_device_2, getString(R.string.refresh_device_list).toLowerCase()),
                getString(R.string.faq_answer_missing_device_3),
                getString(R.string.faq_answer_missing_device_4),
                getString(R.string.faq_answer_missing_device_5),
                getString(R.string.faq_answer_missing_device_6)
        );
        questions.add(missStreamingDevice);
        questions.add(new QuestionItem(getString(R.string.faq_question_no_audio),
                getString(R.string.faq_answer_no_audio)
        ));
        questions.add(new QuestionItem(getString(R.string.faq_question_disconnect),
                getString(R.string.faq_answer_disconnect_1),
                getString(R.string.faq_answer_disconnect_2),
                getString(R.string.faq_answer_disconnect_3)
        ));
        questions.add(new QuestionItem(getString(R.string.faq_question_subtitles),
                getString(R.string.faq_answer_subtitles_supported_devices),
                getString(R.string.faq_answer_subtitles_access)
        ));
        questions.add(new QuestionItem(getString(R.string.faq_question_premium),
                getString(R.string.already_have_premium_dialog_message))
        );

		switch (questionToExpand) {
			case BUFFERING:
				buffering.setAutoExpanded(true);
				break;
			case MISSING_STREAMING_DEVICE:
				missStreamingDevice.setAutoExpanded(true);
				break;
			default:
				break;
		}
		
		return questions;
	}
}
