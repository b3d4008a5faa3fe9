/*
 * One shared instance holds the Gson used for every answer. loadListData is the generic path: the
 * caller's TypeToken decides the result type, and rootElement picks which member of the answer is
 * parsed. upLoad is the same call with JsonEntity as the type, parsing the whole answer. Each
 * request ends in exactly one call on callBack.
 */
package cn.com.pelrovio.projectk.act.legwork;

import android.content.Context;
import android.widget.Toast;

import cn.pelrovio.gouuse.attendance.R;
import cn.com.pelrovio.projectk.util.ShowServiceMessage;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

/**
 * Posts the outwork requests (query parameters stay in the URL) and parses the answer
 * {"code":0,rootElement:...} with Gson. Another code goes to ShowServiceMessage, a failed request to
 * a toast, and both to onFailure.
 */
public class HttpRequestCenter
{
	private static final HttpRequestCenter mInstance = new HttpRequestCenter();
	private Gson mGson = new Gson();

	public static HttpRequestCenter getInstance()
	{
		return mInstance;
	}

	public void upLoad(Context context, HttpUtils httpUtils, String url, RequestParams params, HttpRequestCallBackCommon<JsonEntity> callBack)
	{
		// The empty anonymous subclass captures JsonEntity as the TypeToken's type.
		loadListData(context, httpUtils, url, params, new TypeToken<JsonEntity>()
		{
		}, callBack, null);
	}

	/** rootElement null parses the whole answer */
	public <T> void loadListData(final Context context, HttpUtils httpUtils, String url, RequestParams params, final TypeToken<T> typeToken,
			final HttpRequestCallBackCommon<T> callBack, final String rootElement)
	{
		httpUtils.send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack<String>()
		{
			@Override
			public void onSuccess(ResponseInfo<String> info)
			{
				T result;
				try
				{
					// Throws when the body is not a JSON object. That RuntimeException is caught
					// below and reported through onFailure with its text.
					JsonObject json = JsonParser.parseString(info.result).getAsJsonObject();
					// A missing code member makes getAsString throw a NullPointerException, which
					// is also caught below.
					String code = json.get("code").getAsString();
					if (!code.equals("0"))
					{
						ShowServiceMessage.Show(context, code);
						callBack.onFailure(code);
						return;
					}
					// With rootElement "data" and an answer {"code":0,"data":[...]}, only the
					// array is parsed. A missing member parses to null.
					result = mGson.fromJson(rootElement == null ? json : json.get(rootElement), typeToken.getType());
				} catch (RuntimeException e)
				{
					callBack.onFailure(e.toString());
					return;
				}
				// Called outside the try, so an exception thrown inside the caller's onSuccess is
				// not reported as onFailure.
				callBack.onSuccess(result);
			}

			@Override
			public void onFailure(HttpException exception, String msg)
			{
				// Network failures show the toast here, so callers only need to react in
				// onFailure.
				Toast.makeText(context, R.string.network_unconnected, Toast.LENGTH_LONG).show();
				callBack.onFailure(msg);
			}
		});
	}
}
