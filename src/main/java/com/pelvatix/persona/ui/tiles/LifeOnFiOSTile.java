package com.pelvatix.persona.ui.tiles;

import android.app.Activity;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.pelvatix.activeandroid.query.Select;
import com.pelvatix.fios.lifeonfios.CardsConstants;
import com.pelvatix.fios.lifeonfios.model.Card;
import com.pelvatix.fios.lifeonfios.model.CardData;
import com.pelvatix.fios.lifeonfios.ui.CardsAdapter;
import com.pelvatix.fios.lifeonfios.ui.CardsContentObserver;
import com.pelvatix.fios.lifeonfios.ui.CardsFragment;
import com.pelvatix.fios.lifeonfios.ui.CardsSummaryAdapter;
import com.pelvatix.jibe.TaskManager;
import com.pelvatix.jibe.TaskStatusListener;
import com.pelvatix.oxygen.R;
import com.pelvatix.persona.ui.PersonaActivity;
import com.pelvatix.thebe.util.AppTaskContract;

import java.util.List;

public class LifeOnFiOSTile extends BaseTile implements
		LoaderManager.LoaderCallbacks<List<Card>> {

	private String currentCardId;
	private TextView countLabel;
	private CardsAdapter myCardsAdapter;
	private FrameLayout lofContainer;
	private View lofWidget;
	private CardsContentObserver myCardObserver = new CardsContentObserver(
			new Handler(), new CardsContentObserver.MyCardNotificationCallback() {

			@Override
			public void onNotify(int cardType) {
				loadData();
			}
		});

	protected TaskStatusListener taskListListener = new TaskStatusListener() {

		@Override
		public void onStarted(Bundle result) {
			
			if (!isAttached()) {
			}
		}
		
		@Override
		public void onSuccess(Bundle result) {
			if (isAttached()) {
				getActivity().getSupportLoaderManager().restartLoader(
						LifeOnFiOSTile.class.hashCode(), null, LifeOnFiOSTile.this);
			}
		}

		@Override
		public void onError(Bundle result, Exception ex) {
			if (!isAttached()) {
			}
		}

		@Override
		public void onCanceled(Bundle result) {
			if (isAttached()) {
				getActivity().finish();
			}
		}

		@Override
		public void onFinished(Bundle result) {

		}
	};

	@Override
	protected View onCreateTile(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(
				R.layout.persona_tile_lof, container, false);
		lofWidget = rootView;
		rootView.setOnClickListener(getDefaultTileListener());
		lofContainer = (FrameLayout) rootView.findViewById(R.id.lof_container);
		countLabel = (TextView) rootView.findViewById(R.id.count_label);
		return rootView;
	}
	
	private View getTileView() {
		return getView();
	}

	@Override
	protected void onTileCreated() {
		super.onTileCreated();
		lofWidget.setVisibility(View.GONE);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		currentCardId = null;
		getActivity().getSupportLoaderManager().restartLoader(
				LifeOnFiOSTile.class.hashCode(), null, this);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		TaskManager.unregisterListener(taskListListener);
		getActivity().getContentResolver().unregisterContentObserver(
				myCardObserver);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		TaskManager.registerListener(
				AppTaskContract.TASK_LIFEONFIOS_CARDS_URI, taskListListener);
		getActivity()
		.getContentResolver()
		.registerContentObserver(CardsConstants.CONTENT_LOF_NOTIFY,
				true, myCardObserver);
	}

	@Override
	public void onResume() {
		super.onResume();
		loadData();
	}

	private void loadData() {
		Uri.Builder reqBuilder = AppTaskContract.TASK_LIFEONFIOS_CARDS_URI
				.buildUpon();
		TaskManager.requestTaskExecution(getActivity(), reqBuilder.build());
	}

	@Override
	public Loader<List<Card>> onCreateLoader(int id, Bundle bundle) {
		return new CardsFragment.CardsAsyncLoader(getActivity(), true);
	}

	@Override
	public void onLoadFinished(Loader<List<Card>> listLoader,
			List<Card> cards) {
		CardData cData = new Select().from(CardData.class).executeSingle();
		if (cData == null || cards == null || cards.size() == 0) {
			lofWidget.setVisibility(View.GONE);
			return;
		}
		lofWidget.setVisibility(View.VISIBLE);
		String cardId = null;
		if (cards != null && cards.size() > 0) {
			cardId = cards.get(0).cardId;
		}

		if (TextUtils.isEmpty(cardId) || !cardId.equals(currentCardId)) {
			currentCardId = cardId;
			if (isAttached()) {
				myCardsAdapter = new CardsSummaryAdapter(getActivity(),
									this, cData.imageBaseUri, cards, 1);
				View cView = myCardsAdapter.getUnExpiredView();
				if (cView != null) {
					lofContainer.removeAllViews();
					lofContainer.addView(cView);
					if (isResumed()) {
						((PersonaActivity)getActivity()).setWidgetToHide(cards.get(0).widgetId);
					}
				}
				countLabel.setText(cards.size() + " unread");
			}
		}
	}

	@Override
	public void onLoaderReset(Loader<List<Card>> listLoader) {

	}

	private void animateView(View viewToAnimate) {
		Animation animation = AnimationUtils.loadAnimation(getActivity(),
				R.anim.slide_in_top);
		viewToAnimate.startAnimation(animation);
	}

}
