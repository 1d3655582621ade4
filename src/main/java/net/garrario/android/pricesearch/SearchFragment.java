/*
 * Search screen fragment for MainActivity. It inflates the search layout, wires the text field and
 * the search, voice, erase, scan and history controls, and forwards each search or action to the
 * attached activity, so onAttach must run before any handler fires. The field's drop-down suggests
 * entries from the search history store. An ad view is created once in onStart unless the
 * remove-ads add-on is present, then started in onResume and stopped in onPause.
 */
package net.garrario.android.pricesearch;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.socdm.d.adgeneration.ADG;

import java.util.List;

import net.garrario.android.history.HistoryItem;
import net.garrario.android.history.HistoryStore;
import net.garrario.android.pricesearch.history.HistoryAdapter;

public class SearchFragment extends Fragment {
	/**
	 * Set in onAttach; the hosting activity must be a MainActivity or the cast fails.
	 */
	private MainActivity mainActivity;
	private AutoCompleteTextView searchEdit;
	private ImageButton searchButton;
	private ImageButton voiceButton;
	private View eraseButton;
	private RelativeLayout scanLayout;
	private RelativeLayout historyLayout;
	/**
	 * Null until setupAd creates it, and stays null while the add-on is installed.
	 */
	private ADG adView;
	private ViewGroup adContainer;

	/**
	 * Moves the cursor after the last character; skipped for an empty field.
	 */
	private void selectEndOfText() {
		final Editable searchText = this.searchEdit.getText();
		final int len = searchText.length();
		if (len > 0) {
			this.searchEdit.setSelection(len);
		}
	}

	/**
	 * Runs on every onStart: the container's visibility is decided again each time, but the ad
	 * view is built and added only once per fragment instance.
	 */
	private void setupAd() {
		final PackageManager pm = mainActivity.getPackageManager();
		boolean hasRemoveAdsPurchase = RemoveAdsChecker
				.hasRemoveAdsPurchase(pm);
		if (hasRemoveAdsPurchase) {
			this.adContainer.setVisibility(View.GONE);
		} else {
			this.adContainer.setVisibility(View.VISIBLE);

			if (this.adView == null) {
				this.adView = new ADG(mainActivity);

				// The "sp" size resource picks the phone location id and frame; any other value
				// picks the tablet pair.
				if ("sp".equals(this.getString(R.string.__adg_ad_size__))) {
					this.adView.setLocationId(this
							.getString(R.string.adg_location_id));
					this.adView.setAdFrameSize(ADG.AdFrameSize.SP);
				} else {
					this.adView.setLocationId(this
							.getString(R.string.adg_location_id_tablet));
					this.adView.setAdFrameSize(ADG.AdFrameSize.TABLET);
				}

				this.adView.setAdBackGroundColor(Color.BLACK);
				this.adView.setReloadWithVisibilityChanged(false);
				this.adView.setPreLoad(true);
				// The listener restarts this ad view after most load failures.
				this.adView.setAdListener(new AdRetryListener(this.adView));

				this.adView.setFillerRetry(false);

				this.adContainer.addView(this.adView);

				// Started once, right after being added. Later restarts happen in onResume().
				this.adView.start();
			}
		}
	}

	private void setupSearchInput() {
		// Suggestions load first so the field has its history adapter before any initial text is
		// set.
		loadSuggestions(mainActivity);

		searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// Any editor action, not only a search key, triggers a search; returning false
				// lets the default action handling continue.
				String searchWord = getSearchText();
				mainActivity.search(searchWord);
				return false;
			}
		});

		searchEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// The erase button is hidden whenever the field becomes empty, including after its
				// own setText("").
				final String text = s.toString();
				if (TextUtils.isEmpty(text)) {
					eraseButton.setVisibility(View.INVISIBLE);
				} else {
					eraseButton.setVisibility(View.VISIBLE);
				}
			}
		});

		// Only fills the field; SearchPagerAdapter runs the search for the same intent extra.
		final String initialSearchWord = mainActivity.getIntent().getStringExtra("INITIAL_SEARCH_WORD");
		if (!TextUtils.isEmpty(initialSearchWord)) {
			searchEdit.setText(initialSearchWord);
		}
	}

	private void setupSearchButton() {
		if (this.searchButton != null) {
			searchButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String searchWord = getSearchText();
					mainActivity.search(searchWord);
				}
			});
		}
	}

	private void setupVoiceButton() {
		final PackageManager pkgMgr = mainActivity.getPackageManager();

		// The inner if belongs to the null check, so the button is wired or hidden only when it
		// exists; it is hidden when no voice recognizer is installed.
		if (this.voiceButton != null)
			if (mainActivity.hasVoiceRecognizer(pkgMgr)) {
				this.voiceButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mainActivity.startVoiceSearch();
					}
				});
			} else {
				this.voiceButton.setVisibility(View.GONE);
			}
	}

	private void setupEraseButton() {
		if (this.eraseButton != null) {
			this.eraseButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					searchEdit.setText("");
				}
			});
		}
	}

	private void setupScanButton() {
		if (scanLayout != null) {
			scanLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mainActivity.openBarcodeScanner();
				}
			});
		}
	}

	private void setupHistoryButton() {
		if (historyLayout != null) {
			historyLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mainActivity.openHistory();
				}
			});
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated without attaching, since the container adds it; the setup calls below need
		// every field assigned first.
		View v = inflater.inflate(R.layout.search, container, false);
		searchEdit = (AutoCompleteTextView) v.findViewById(R.id.edtSearch);
		voiceButton = (ImageButton) v.findViewById(R.id.btnVoiceSearch);
		eraseButton = v.findViewById(R.id.btnEraseText);
		searchButton = (ImageButton) v.findViewById(R.id.btnSearch);
		scanLayout = (RelativeLayout) v.findViewById(R.id.rllScan);
		historyLayout = (RelativeLayout) v.findViewById(R.id.rllHistory);
		adContainer = (ViewGroup) v.findViewById(R.id.adContainer);

		setupSearchInput();
		setupSearchButton();
		setupVoiceButton();
		setupEraseButton();
		setupScanButton();
		setupHistoryButton();

		return v;
	}

	public String getSearchText() {
		return searchEdit.getText().toString();
	}

	@Override
	public void onAttach(Activity activity) {
		this.mainActivity = (MainActivity) activity;
		super.onAttach(activity);
	}

	/**
	 * A null manager, or any exception while hiding, is ignored.
	 */
	public void hideKeyboard(InputMethodManager imm) {
		if (imm != null) {
			try {
				imm.hideSoftInputFromWindow(searchEdit.getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
			} catch (Exception e) {
			}
		}
	}

    /**
     * Puts the cursor at the end, then asks for focus as if from touch, falling back to a plain
     * request when that returns false.
     */
    public void focusSearch() {
        final AutoCompleteTextView search = this.searchEdit;
        this.selectEndOfText();
        if (!search.requestFocusFromTouch()) {
            search.requestFocus();
        }
    }

	/**
	 * Builds a new history adapter from the store on each call; any Throwable while loading is
	 * swallowed, leaving the previous adapter in place.
	 */
	public void loadSuggestions(Context context) {
		try {
			List<HistoryItem> history = new HistoryStore(mainActivity)
					.getHistory();
			HistoryAdapter historyAdapter = new HistoryAdapter(mainActivity,
					R.layout.suggest_list_item, history);

			// a high threshold keeps the drop-down closed while the adapter is set
			searchEdit.setThreshold(1000);
			try {
				searchEdit.setAdapter(historyAdapter);
			} finally {
				// Restored to 1 so the drop-down opens after a single typed character, even when
				// setAdapter throws.
				searchEdit.setThreshold(1);
			}
		} catch (Throwable t) {
		}
	}

	public void setSearchText(String t) {
		searchEdit.setText(t);
	}

	@Override
	public void onStart() {
		super.onStart();
		this.setupAd();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Focus is requested on every resume, then the ad restarts if one was created.
		this.focusSearch();
		if (adView != null) {
			adView.start();
		}
	}

	/**
	 * Stops the ad view before the superclass step, mirroring the restart in onResume().
	 */
	@Override
	public void onPause() {
		if (adView != null) {
			adView.stop();
		}
		super.onPause();
	}
}
