/*
 * Walks the user through a quiz held in a serialized Question, showing one paper at a time, then
 * submits all collected answers for scoring. setViewStatus renders the first paper through
 * getUserPaper, which rebuilds the option rows and then advances index, so index always points one
 * past the paper on screen. Each tap of the next button checks the answer on screen with
 * validChecked and records it in hashResults with markResult. It then renders the next paper or,
 * after the last one, sends every answer through QuestionSubmit. The server's reply swaps the
 * question panel for a result panel showing the score and the counts of right and wrong answers.
 */
package com.telratra.boya.mvc.controller;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.telratra.boya.R;
import com.telratra.boya.interfaces.Qry;
import com.telratra.boya.mvc.model.Question;
import com.telratra.boya.tcpip.HttpQry;
import com.telratra.boya.tcpip.Jresp;
import com.telratra.boya.tcpip.YibanAsyTask;
import com.telratra.boya.util.Util;
import com.telratra.boya.widget.SystemBarTintManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Title: QuestionActivity
 * @Description: 问题模块 --- 题目
 */
public class QuestionActivity extends BaseActivity {

    /**
     * Radio and row tags are one of these prefixes plus the option position, e.g. "fourradio2" for
     * the third of four options. validChecked, markResult and the row click handlers use these
     * tags to find the widgets again inside linearAllPapers.
     */
    private static final String TAG_QUEST_FOUR_RADIO = "fourradio";
    private static final String TAG_QUEST_FOUR_LINEAR = "fourlinear";
    private static final String TAG_QUEST_TWO_RADIO = "tworadio";
    private static final String TAG_QUEST_TWO_LINEAR = "twolinear";
    /**
     * HTML shown in place of an option whose text is an empty string, so that the row still
     * renders a blank line.
     */
    private static final String TAG_QUEST_NULL = "<p><br /></p>";

    private Context mContext;
    private ImageView imgBack;
    private TextView tvMainTitle,tvLeftTitle;
    private TextView tvQuestTitle, tvQuestPage;
    private EditText etBlanks;
    private LinearLayout linearAllPapers;
    private ImageView imgScore;
    private TextView tvScore, tvAllQuest, tvDetailQuest;
    private Button btnDone, btnNext;
    private ScrollView scrollQuest,scrollResult;

    private Question mQuestion;
    private Dialog msgDialog;
    /**
     * Counts of right and wrong answers as text, taken from the submit reply; showResult also uses
     * their lengths to place colour spans.
     */
    private String correct,unCorrect;
    /**
     * Position of the next paper to render; after each getUserPaper call the paper on screen is at
     * index - 1.
     */
    private int index;
    private int score;
    private int placeId;
    /**
     * Answers keyed by paper pid, so a second answer for the same pid replaces the first. Values
     * are "1" to "4" for option choices, or the typed text for fill-in papers.
     */
    private HashMap<String,String> hashResults;
    /**
     * Set once the last paper's answer is being submitted; markResult then leaves the inputs as
     * they are instead of clearing them.
     */
    private boolean flagLast;


    /**
     * index starts at 0 and hashResults starts empty; onPageDestroy later resets index and
     * flagLast but does not clear hashResults.
     */
    public QuestionActivity() {
        this.index = 0;
        this.hashResults = new HashMap<String,String>();

    }

    @Override
    public void onPageResume() {
        super.onPageResume();
        //友盟统计--进入页面统计
        MobclickAgent.onPageStart(TAG);
        MobclickAgent.onResume(getActivity());
    }

    @Override
    public void onPagePause() {
        super.onPagePause();
        //友盟统计--离开页面统计
        MobclickAgent.onPageEnd(TAG);
        MobclickAgent.onPause(getActivity());
    }

    /**
     * Reads the place id, defaulting to 0 when the extra is absent, and the Question whose paper
     * list drives the whole screen.
     */
    @Override
    public void initIntentParam(Intent intent) {
        super.initIntentParam(intent);
        if(intent != null) {
            //课所ID
            this.placeId  = intent.getIntExtra("placeId", 0);
            this.mQuestion = (Question) intent.getExtras().getSerializable("mQuestion");
        }
    }

    /**
     *  在initView页面加载前执行的业务逻辑可在此方法内重写
     */
    @Override
    public void beforeInitView() {
        super.beforeInitView();
    }

    /**
     * 初始化页面view, 显示默认内容，或创建view控件的监听事件
     */
    @Override
    public void initView() {
        super.initView();
        setContentView(R.layout.activity_question);

        SystemBarTintManager tintManager = new SystemBarTintManager(this);
        Util.systemBarTint(tintManager, R.color.navi_green);

        this.mContext = this;

        this.linearAllPapers = (LinearLayout)findViewById(R.id.linearAllPapers);
        this.tvMainTitle  = (TextView)findViewById(R.id.tvMainTitle);
        this.tvLeftTitle = (TextView)findViewById(R.id.tvLeftTitle);
        this.scrollQuest = (ScrollView)findViewById(R.id.scrollQuest);
        this.scrollResult = (ScrollView)findViewById(R.id.scrollResult);
        this.tvQuestTitle = (TextView)findViewById(R.id.tv_question_title);
        this.tvQuestPage  = (TextView)findViewById(R.id.tv_question_page);

        this.imgBack  = (ImageView)findViewById(R.id.imgBack);
        this.imgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        this.etBlanks = (EditText)findViewById(R.id.et_question_blanks);

        this.btnNext = (Button)findViewById(R.id.btnNext);
        // index is one past the paper on screen, so index > size - 1 means the paper on screen is
        // the last one. With 5 papers, index is 5 once the fifth is rendered, so this tap submits
        // instead of advancing.
        this.btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG,"index===="+index);
                if(index > mQuestion.getPaperList().size() - 1) {
                    if(validChecked()) {
                        // Set before markResult so the last paper's inputs stay filled; if the
                        // submit is tried again, a second tap still passes validChecked with the
                        // same selection.
                        flagLast = true;
                        markResult();
                        // The loading dialog stays up until showSuggestMsg dismisses it when the
                        // request completes.
                        msgDialog = Util.createLoadingDialog(mContext, mContext.getResources().getString(R.string.msg_loading));
                        msgDialog.show();
                        final QuestionSubmit task = new QuestionSubmit();
                        task.doQuery();
                    }else{
                        Toast.makeText(mContext,mContext.getResources().getString(R.string.question_valid_answer),Toast.LENGTH_SHORT).show();
                    }
                } else {
                    if(validChecked()) {
                        markResult();
                        // index has not been incremented yet, so index + 1 is the 1-based number
                        // of the paper about to be rendered: after paper 1, index is 1 and the
                        // title reads 2 of N.
                        tvMainTitle.setText(String.format(getResources().getString(R.string.question_page),""+(index + 1),""+mQuestion.getPaperList().size()));
                        tvQuestPage.setText(""+(index + 1));
                        getUserPaper();
                    }else{
                        Toast.makeText(mContext,mContext.getResources().getString(R.string.question_valid_answer),Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        this.tvScore  = (TextView)findViewById(R.id.tv_score);
        this.imgScore = (ImageView)findViewById(R.id.imgScore);
        this.tvAllQuest  = (TextView)findViewById(R.id.tvAllQuest);
        this.tvDetailQuest = (TextView)findViewById(R.id.tvDetailQuest);

        this.btnDone = (Button)findViewById(R.id.btnDone);
        this.btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Puts the question panel in front and renders the first paper; index is 0 here, so the title
     * reads 1 of N.
     */
    @Override
    public void setViewStatus() {
        super.setViewStatus();
        this.scrollQuest.setVisibility(View.VISIBLE);
        this.scrollResult.setVisibility(View.GONE);
        this.tvMainTitle.setText(String.format(getResources().getString(R.string.question_page),""+(index + 1),""+mQuestion.getPaperList().size()));
        this.tvQuestPage.setText(""+(index + 1));

        getUserPaper();
    }

    /**
     * Resets paging state so the screen would start again from the first paper; recorded answers
     * in hashResults are kept.
     */
    @Override
    public void onPageDestroy() {
        super.onPageDestroy();
        this.index = 0;
        this.flagLast = false;
    }

    /**
     * Reports whether the paper on screen (index - 1) has an answer. Four-option and two-option
     * papers need at least one tagged radio checked, fill-in papers need non-empty text, and any
     * other type passes. It must only run after getUserPaper has rendered a paper, since index - 1
     * would otherwise be -1.
     */
    private boolean validChecked() {
        if(mQuestion.getPaperList().get(index - 1).getPaperType().equals("1")) {
            RadioButton radioOne = (RadioButton)linearAllPapers.findViewWithTag(TAG_QUEST_FOUR_RADIO + "0");
            RadioButton radioTwo = (RadioButton)linearAllPapers.findViewWithTag(TAG_QUEST_FOUR_RADIO + "1");
            RadioButton radioTrd = (RadioButton)linearAllPapers.findViewWithTag(TAG_QUEST_FOUR_RADIO+"2");
            RadioButton radioFour = (RadioButton)linearAllPapers.findViewWithTag(TAG_QUEST_FOUR_RADIO + "3");
            // The radios are found through the tags set in getUserPaper, and only the current
            // paper's rows exist in linearAllPapers.
            if(!radioOne.isChecked() && !radioTwo.isChecked() && !radioTrd.isChecked() && !radioFour.isChecked()) return false;
        } else if(mQuestion.getPaperList().get(index - 1).getPaperType().equals("2")) {
            RadioButton radioOne = (RadioButton)linearAllPapers.findViewWithTag(TAG_QUEST_TWO_RADIO+"0");
            RadioButton radioTwo = (RadioButton)linearAllPapers.findViewWithTag(TAG_QUEST_TWO_RADIO+"1");
            if(!radioOne.isChecked() && !radioTwo.isChecked()) return false;
        } else if(mQuestion.getPaperList().get(index - 1).getPaperType().equals("3")) {
            if(etBlanks.getText().toString().equals("")) return false;
        }
        return true;
    }

    /**
     * Stores the on-screen answer for paper index - 1 under its pid: the 1-based position of the
     * checked radio, or the typed text. The checks run in order, so if several radios were checked
     * the first one wins. Unless flagLast is set, it then clears the inputs.
     */
    private void markResult() {
        if(mQuestion.getPaperList().get(index - 1).getPaperType().equals("1")) {
            RadioButton radioOne = (RadioButton)linearAllPapers.findViewWithTag(TAG_QUEST_FOUR_RADIO+"0");
            RadioButton radioTwo = (RadioButton)linearAllPapers.findViewWithTag(TAG_QUEST_FOUR_RADIO+"1");
            RadioButton radioTrd = (RadioButton)linearAllPapers.findViewWithTag(TAG_QUEST_FOUR_RADIO+"2");
            RadioButton radioFour = (RadioButton)linearAllPapers.findViewWithTag(TAG_QUEST_FOUR_RADIO+"3");
            if(radioOne.isChecked()) this.hashResults.put(mQuestion.getPaperList().get(index - 1).getPid(),"1");
            else if(radioTwo.isChecked()) this.hashResults.put(mQuestion.getPaperList().get(index - 1).getPid(),"2");
            else if(radioTrd.isChecked()) this.hashResults.put(mQuestion.getPaperList().get(index - 1).getPid(),"3");
            else if(radioFour.isChecked()) this.hashResults.put(mQuestion.getPaperList().get(index - 1).getPid(),"4");

            // Only the last paper keeps its selection; for every earlier paper the radios are
            // unchecked after their answer is stored.
            if(!flagLast) {
                radioOne.setChecked(false);
                radioTwo.setChecked(false);
                radioTrd.setChecked(false);
                radioFour.setChecked(false);
            }
        } else if(mQuestion.getPaperList().get(index - 1).getPaperType().equals("2")) {
            RadioButton radioOne = (RadioButton)linearAllPapers.findViewWithTag(TAG_QUEST_TWO_RADIO+"0");
            RadioButton radioTwo = (RadioButton)linearAllPapers.findViewWithTag(TAG_QUEST_TWO_RADIO+"1");
            if(radioOne.isChecked()) this.hashResults.put(mQuestion.getPaperList().get(index - 1).getPid(),"1");
            else if(radioTwo.isChecked()) this.hashResults.put(mQuestion.getPaperList().get(index - 1).getPid(),"2");
            if(!flagLast) {
                radioOne.setChecked(false);
                radioTwo.setChecked(false);
            }
        } else if(mQuestion.getPaperList().get(index - 1).getPaperType().equals("3")) {
            // Fill-in answers are stored exactly as typed, including surrounding spaces;
            // validChecked has already rejected an empty string.
            this.hashResults.put(mQuestion.getPaperList().get(index - 1).getPid(),etBlanks.getText().toString());
            // Hides the soft keyboard used for typing before the next paper or the result panel is
            // shown.
            InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(etBlanks.getWindowToken(), 0);
            // etBlanks is one field shared by every fill-in paper, so clearing it keeps a previous
            // answer from appearing under the next paper.
            if(!flagLast) {
                etBlanks.setText("");
            }
        }
    }

    /**
     * Renders paper index into linearAllPapers, then increments index. Type "1" inflates four
     * item_quest rows for choices A to D, type "2" two rows for A and B, and type "3" only shows
     * the shared etBlanks field. Any other type shows just the title. Callers must keep index
     * below the paper list size.
     */
    private void getUserPaper() {
        // The previous paper's rows are removed first, so findViewWithTag lookups only reach the
        // current paper's radios.
        this.linearAllPapers.removeAllViews();
        this.tvQuestTitle.setText(this.mQuestion.getPaperList().get(index).getTitle());
        if(this.mQuestion.getPaperList().get(index).getPaperType().equals("1")) {
            this.etBlanks.setVisibility(View.GONE);
            for(int i = 0; i < 4; i++) {
                final View mView = LayoutInflater.from(mContext).inflate(R.layout.item_quest, null);
                final WebView webView = (WebView)mView.findViewById(R.id.webQuest);
                final RadioButton rdo = (RadioButton)mView.findViewById(R.id.radioQuest);
                rdo.setTag(TAG_QUEST_FOUR_RADIO + i);
                final LinearLayout linearAll = (LinearLayout)mView.findViewById(R.id.linearAll);
                linearAll.setTag(TAG_QUEST_FOUR_LINEAR+i);
                // Tapping anywhere on a row checks its own radio and unchecks the other three, so
                // the separate inflated items act as one radio group. The loop compares this row's
                // tag with each "fourlinear" + j and looks up the radio with the matching index.
                linearAll.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        for(int j = 0; j < 4; j++) {
                            if(((String) linearAll.getTag()).equals(TAG_QUEST_FOUR_LINEAR+j)) {
                                RadioButton radioButton = (RadioButton) linearAllPapers.findViewWithTag(TAG_QUEST_FOUR_RADIO+j);
                                if(radioButton != null) radioButton.setChecked(true);
                            } else {
                                RadioButton radioButton = (RadioButton) linearAllPapers.findViewWithTag(TAG_QUEST_FOUR_RADIO+j);
                                if(radioButton != null) radioButton.setChecked(false);
                            }
                        }
                    }
                });
                // Each option is an HTML fragment shown in its own WebView, so the view is
                // configured before content is loaded.
                this.setWebview(webView);
                if(i == 0) {
                    // Empty choice text is replaced by TAG_QUEST_NULL. Either way the HTML passes
                    // through Util.transHtml and is loaded as UTF-8 with no base URL.
                    if("".equals(this.mQuestion.getPaperList().get(index).getChoiceA())) {
                        webView.loadDataWithBaseURL(null, Util.transHtml(TAG_QUEST_NULL), "text/html", "utf-8", null);
                    } else {
                        webView.loadDataWithBaseURL(null, Util.transHtml(this.mQuestion.getPaperList().get(index).getChoiceA()), "text/html", "utf-8", null);
                    }
                } else if(i == 1) {
                    if ("".equals(this.mQuestion.getPaperList().get(index).getChoiceB())) {
                        webView.loadDataWithBaseURL(null, Util.transHtml(TAG_QUEST_NULL), "text/html", "utf-8", null);
                    } else {
                        webView.loadDataWithBaseURL(null, Util.transHtml(this.mQuestion.getPaperList().get(index).getChoiceB()), "text/html", "utf-8", null);
                    }
                } else if(i == 2) {
                    if("".equals(this.mQuestion.getPaperList().get(index).getChoiceC())) {
                        webView.loadDataWithBaseURL(null, Util.transHtml(TAG_QUEST_NULL), "text/html", "utf-8", null);
                    } else {
                        webView.loadDataWithBaseURL(null, Util.transHtml(this.mQuestion.getPaperList().get(index).getChoiceC()), "text/html", "utf-8", null);
                    }
                } else if(i == 3) {
                    if("".equals(this.mQuestion.getPaperList().get(index).getChoiceD())) {
                        webView.loadDataWithBaseURL(null, Util.transHtml(TAG_QUEST_NULL), "text/html", "utf-8", null);
                    } else {
                        webView.loadDataWithBaseURL(null, Util.transHtml(this.mQuestion.getPaperList().get(index).getChoiceD()), "text/html", "utf-8", null);
                    }
                }
                this.linearAllPapers.addView(mView);
            }
        } else if(this.mQuestion.getPaperList().get(index).getPaperType().equals("2")) {
            this.etBlanks.setVisibility(View.GONE);
            // Same row building as the four-option branch, but with two rows and the "two" tag
            // prefixes, which validChecked and markResult look up for type "2".
            for(int i = 0; i < 2; i++) {
                final View mView2 = LayoutInflater.from(mContext).inflate(R.layout.item_quest, null);
                final WebView webView2 = (WebView)mView2.findViewById(R.id.webQuest);
                final RadioButton rdo2 = (RadioButton)mView2.findViewById(R.id.radioQuest);
                rdo2.setTag(TAG_QUEST_TWO_RADIO+i);
                final LinearLayout linearAll2 = (LinearLayout)mView2.findViewById(R.id.linearAll);
                linearAll2.setTag(TAG_QUEST_TWO_LINEAR+i);
                // Checks this row's radio and unchecks the other one, comparing tags as in the
                // four-option handler.
                linearAll2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        for(int j = 0; j < 2; j++) {
                            if(((String) linearAll2.getTag()).equals(TAG_QUEST_TWO_LINEAR+j)) {
                                RadioButton radioButton = (RadioButton) linearAllPapers.findViewWithTag(TAG_QUEST_TWO_RADIO+j);
                                if(radioButton != null) radioButton.setChecked(true);
                            } else {
                                RadioButton radioButton = (RadioButton) linearAllPapers.findViewWithTag(TAG_QUEST_TWO_RADIO+j);
                                if(radioButton != null) radioButton.setChecked(false);
                            }
                        }
                    }
                });
                this.setWebview(webView2);
                if(i == 0) {
                    if("".equals(this.mQuestion.getPaperList().get(index).getChoiceA())) {
                        webView2.loadDataWithBaseURL(null, Util.transHtml(TAG_QUEST_NULL), "text/html", "utf-8", null);
                    } else {
                        webView2.loadDataWithBaseURL(null, Util.transHtml(this.mQuestion.getPaperList().get(index).getChoiceA()), "text/html", "utf-8", null);
                    }
                } else if(i == 1) {
                    if ("".equals(this.mQuestion.getPaperList().get(index).getChoiceB())) {
                        webView2.loadDataWithBaseURL(null, Util.transHtml(TAG_QUEST_NULL), "text/html", "utf-8", null);
                    } else {
                        webView2.loadDataWithBaseURL(null, Util.transHtml(this.mQuestion.getPaperList().get(index).getChoiceB()), "text/html", "utf-8", null);
                    }
                }
                this.linearAllPapers.addView(mView2);
            }
        } else if(mQuestion.getPaperList().get(index).getPaperType().equals("3")) {
            // Fill-in papers add no rows; the answer comes from etBlanks, which markResult empties
            // between papers.
            this.etBlanks.setVisibility(View.VISIBLE);
        } else {
            this.etBlanks.setVisibility(View.GONE);
        }
        // Incremented last so that the paper just rendered sits at index - 1 for validChecked and
        // markResult.
        this.index++;
    }

    /**
     * Background colour 0 is fully transparent, so the row background shows through. The
     * single-column layout fits the option HTML to the view width.
     */
    private void setWebview(final WebView wb) {
		wb.setBackgroundColor(0);
		wb.getSettings().setJavaScriptEnabled(true);
		wb.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        wb.setWebViewClient(new MyWebViewClient());
	}

    /**
     * Each override only delegates to WebViewClient, except onPageStarted, which turns JavaScript
     * on again before delegating.
     */
    private final class MyWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onPageFinished(final WebView view, final String url) {
            super.onPageFinished(view, url);
        }

        @Override
        public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
            view.getSettings().setJavaScriptEnabled(true);
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onReceivedError(final WebView view, final int errorCode, final String description,
                                    final String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

    }

    /**
     * Sends the collected answers and handles the reply through the Qry callbacks. doQuery builds
     * and fires the request, showSuggestMsg dismisses the loading dialog, showResult fills the
     * result panel and showError shows the message.
     */
    final class QuestionSubmit implements Qry {

        @Override
        public void doQuery() {
            // Request fields: place_id from the intent, sjid as the question id, and answer as a
            // JSON object mapping each pid to its answer, e.g. {"12":"3"} for the third option of
            // paper 12.
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("place_id", placeId);
            params.put("sjid", mQuestion.getQid());
            JSONObject data = new JSONObject();
            // An entry rejected by put is only logged and skipped; the remaining answers are still
            // sent.
            for(String string : hashResults.keySet()) {
                try {
                    data.put(string, hashResults.get(string));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            params.put("answer", data);
            // The request runs asynchronously through YibanAsyTask under the name "Knowledge_sub",
            // with this object receiving the callbacks.
            new YibanAsyTask((Activity)mContext,this).execute(new HttpQry("Knowledge_sub", params));
        }

        @Override
        public boolean showSuggestMsg(Jresp result) {
            if(msgDialog != null && msgDialog.isShowing())
                msgDialog.dismiss();
            return false;
        }

        /**
         * A null reply leaves the question panel on screen unchanged.
         */
        @Override
        public void showResult(JSONObject jsonObj) {
            Log.d(TAG,"jsonObj==="+jsonObj);
            if(jsonObj != null) {
                tvLeftTitle.setText(mContext.getResources().getString(R.string.question_final_title));
                tvMainTitle.setVisibility(View.GONE);
                scrollQuest.setVisibility(View.GONE);
                scrollResult.setVisibility(View.VISIBLE);

                // All three values come from the "res" object; optInt gives 0 for a missing score
                // and optString gives "" for missing counts.
                score = jsonObj.optJSONObject("res").optInt("scores");
                correct=jsonObj.optJSONObject("res").optString("right");
                unCorrect=jsonObj.optJSONObject("res").optString("error");
                tvScore.setText(""+score);
                // The image threshold is 60: a score of 60 shows score_high and 59 shows
                // score_low.
                if(score >= 60) {
                    imgScore.setImageDrawable(mContext.getResources().getDrawable(R.drawable.score_high));
                } else {
                    imgScore.setImageDrawable(mContext.getResources().getDrawable(R.drawable.score_low));
                }

                // The total is the local paper count, not a value from the reply.
                tvAllQuest.setText(mContext.getResources().getString(R.string.question_final_total,mQuestion.getPaperList().size()));

                // Span offsets rely on fixed text lengths: "正确" is 2 characters, "题，错误" is 4 and
                // the final "题" is 1. With correct "8" and unCorrect "2" the text has 9
                // characters, coloured black 0–2, highlighted 2–3, black 3–7, red 7–8 and black
                // 8–9.
                SpannableString  ss = new SpannableString("正确"+correct+"题，错误"+unCorrect+"题");
                ss.setSpan(new ForegroundColorSpan(mContext.getResources().getColor(R.color.black)), 0, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                ss.setSpan(new ForegroundColorSpan(mContext.getResources().getColor(R.color.text_pav_quest)), 2, correct.length() + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                ss.setSpan(new ForegroundColorSpan(mContext.getResources().getColor(R.color.black)), correct.length() + 2, correct.length() + 2 + 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                ss.setSpan(new ForegroundColorSpan(mContext.getResources().getColor(R.color.quest_red)), correct.length() + 6, correct.length() + 6 + unCorrect.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                ss.setSpan(new ForegroundColorSpan(mContext.getResources().getColor(R.color.black)), correct.length() + 6 + unCorrect.length(), correct.length() + 7 + unCorrect.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                tvDetailQuest.setText(ss);
            }
        }

        /**
         * Shows the error message as a short toast.
         */
        @Override
        public void showError(int errCode, String msg) {
            Toast.makeText(mContext,msg,Toast.LENGTH_SHORT).show();
        }
    }

}
