/*
 * Draws a single-line warning chart in a WebView using a bundled HTML page. Data is fetched once,
 * the first time the fragment becomes visible to the user, and the "type" argument chooses between
 * the electricity and temperature requests. Both callbacks show the empty view unless at least one
 * point has a non-empty value. When data exists, the page is loaded; once it finishes, the points
 * are turned into JavaScript array literals and passed to createChart together with the "unit"
 * argument.
 */
package com.torlatec.ironking.ui.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.torlatec.ironking.util.CaladerUtils;
import com.torlatec.framework.volley.CallBack;
import com.torlatec.framework.volley.VolleyError;
import com.torlatec.framework.widget.GlobalLoadAndEmptyView;
import com.torlatec.ironking.R;
import com.torlatec.ironking.bizz.WarningManager;
import com.torlatec.ironking.model.GraphModel;
import com.torlatec.ironking.model.WarningType;
import com.torlatec.ironking.response.AnalyzeWarningGraphResponse;
import com.torlatec.ironking.ui.BaseFragment;

import java.util.List;

/**
 * 预警分析图表
 */
public class SafeWarningGraphFragment extends BaseFragment {

    @ViewInject(R.id.webview_warning_graph)
    private WebView mWebView;
    @ViewInject(R.id.empty_view)
    private GlobalLoadAndEmptyView mEmptyView;
    private String getTime = "";
    /**
     * Set on the first visible call so that each instance sends at most one graph request, even if
     * visibility toggles again or the request fails.
     */
    private boolean hasLoaded;

    /**
     * The id, type and unit arguments are read later by setUserVisibleHint and generateChart, not
     * at creation.
     */
    public static SafeWarningGraphFragment newInstance(String id, String type, String unit) {
        SafeWarningGraphFragment f = new SafeWarningGraphFragment();
        Bundle b = new Bundle();
        b.putString("id", id);
        b.putString("type", type);
        b.putString("unit", unit);
        f.setArguments(b);
        return f;
    }

    @Override
    public int onCreateResource() {
        return R.layout.fragment_safewarning_graph;
    }

    @Override
    public void initView(Bundle savedInstanceState) {
        // Lets the empty view switch between loading, empty and the WebView.
        mEmptyView.bindView(mWebView);
    }

    /**
     * Each call installs a new client and reloads the page. The chart is drawn with the same list
     * once loading finishes.
     */
    private void initWebView(final List<GraphModel> graphModels) {
        // 页面加载完成后 createChart 才有定义，此时再画图
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                generateChart(graphModels);
            }
        });
        // JavaScript must be enabled, or the javascript: URL that calls createChart would not run.
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setAllowFileAccess(true);
        mWebView.loadUrl("file:///android_asset/echart/single_line_simple.html");
    }

    @Override
    public void onEventMainTread(VolleyError volleyError) {
        super.onEventMainTread(volleyError);
        mEmptyView.showEmptyView();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        if (isVisibleToUser && !hasLoaded) {
            hasLoaded = true;
            // Without arguments, id and type are empty strings.
            String id = getArguments() == null ? "" : getArguments().getString("id");
            String type = getArguments() == null ? "" : getArguments().getString("type");
            // Only a type equal to the lowercase string of WarningType.ELECTRICITY uses the
            // electricity request. Any other type, including an empty one, goes to the temperature
            // request.
            if (TextUtils.equals(WarningType.ELECTRICITY.toString().toLowerCase(), type)) {
                WarningManager.getInstance().getElectricityWarningGraph(id, type, electricityCallBack);
            } else {
                WarningManager.getInstance().getTempWarningGraph(id, type, tempCallBack);
            }
        }
        super.setUserVisibleHint(isVisibleToUser);
    }

    /**
     * Temperature data arrives wrapped in a response and is unwrapped through getLineData;
     * electricity data arrives as a bare list.
     */
    private CallBack<AnalyzeWarningGraphResponse> tempCallBack = new CallBack<AnalyzeWarningGraphResponse>() {
        @Override
        public void callBack(AnalyzeWarningGraphResponse response) {
            final List<GraphModel> graphModels = response.getLineData();
            if (graphModels != null && !graphModels.isEmpty()) {
                boolean isData = false;
                // One non-empty value is enough to draw. Points with empty values still go to the
                // chart.
                for (GraphModel graphModel : graphModels) {
                    if (!TextUtils.isEmpty(graphModel.getValue())) {
                        LogUtils.d("isData = true");
                        LogUtils.d("graphModel.getValue() = " + graphModel.getValue());
                        isData = true;
                        break;
                    }
                }
                if (isData) {
                    mEmptyView.success();
                    initWebView(graphModels);
                } else {
                    mEmptyView.showEmptyView();
                }
            } else {
                mEmptyView.showEmptyView();
            }
        }
    };

    private CallBack<List<GraphModel>> electricityCallBack = new CallBack<List<GraphModel>>() {
        @Override
        public void callBack(final List<GraphModel> graphModels) {
            // The same empty rules apply here as in tempCallBack.
            if (graphModels != null && !graphModels.isEmpty()) {
                boolean isData = false;
                for (GraphModel graphModel : graphModels) {
                    if (!TextUtils.isEmpty(graphModel.getValue())) {
                        LogUtils.d("isData = true");
                        LogUtils.d("graphModel.getValue() = " + graphModel.getValue());
                        isData = true;
                        break;
                    }
                }
                if (isData) {
                    mEmptyView.success();
                    initWebView(graphModels);
                } else {
                    mEmptyView.showEmptyView();
                }
            } else {
                mEmptyView.showEmptyView();
            }
        }
    };

    /**
     * Builds two literals by concatenation, each keeping a trailing comma. Example: values "12"
     * and "15" give yValues "[12,15,]", and xValues holds each formatted time quoted the same way.
     */
    private void generateChart(List<GraphModel> graphModels) {
        String xValues = "[";
        String yValues = "[";
        for (int i = 0; i < graphModels.size(); i++) {
            GraphModel graphModel = graphModels.get(i);
            String hhmm = CaladerUtils.getHHmmFromTimeMillis(graphModel.getTime());
            xValues += "'" + hhmm + "',";
            yValues += graphModel.getValue() + ",";
        }
        xValues += "]";
        yValues += "]";
        LogUtils.d("xValues =" + xValues);
        LogUtils.d("yValues =" + yValues);

        // These splits are used only to log counts. For two points each array splits into 3
        // pieces, because the closing "]" forms its own piece.
        String[] x = xValues.split(",");
        String[] y = yValues.split(",");
        LogUtils.d("xValues length=" + x.length);
        LogUtils.d("yValues length=" + y.length);

        generateChart(mWebView, xValues, yValues);
    }

    private void generateChart(WebView webView, String xValues, String yValues) {
        // The argument order is values first, then times, then the unit as a quoted string;
        // without arguments the unit is empty.
        webView.loadUrl("javascript:createChart(" + yValues + "," + xValues + ",'" + (getArguments() == null ? "" : getArguments().getString("unit")) + "');");
    }

}
