package net.dorneto.inceptus.frontend.launcher.upload;

import com.mashape.unirest.http.Unirest;
import com.mashape.unirest.request.BaseRequest;

import net.dorneto.inceptus.util.ChallengeScore;
import net.dorneto.json.JSON;

/**
 * Posts a challenge score as JSON to siteBase + "/api/scores". The HTTP client's asynchronous
 * requests always say text/plain for such a body. The site answers with the score's id on the
 * leaderboard, as {"id": number}.
 */
public class ScoreUpload extends HttpUpload<Long> {
	protected String body;

	public ScoreUpload(ChallengeScore score, ICallback<Long> callback) {
		super(callback);
		body = score.toJSON().repr();
	}

	@Override
	protected BaseRequest createRequest(String siteBase) {
		return Unirest.post(siteBase + "/api/scores").body(body);
	}

	@Override
	protected double getSize() {
		return body.length();
	}

	@Override
	protected Long parse(JSON answer) {
		return answer.getLong("id");
	}
}
