package com.minodor.animatemefree.activities;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.minodor.animatemefree.R;
import com.minodor.animatemefree.ShareAnimation;
import com.minodor.animatemefree.database.DatabaseHelper;
import com.minodor.animatemefree.dialogs.Dialogs;
import com.minodor.animatemefree.rendering.RenderCalls;
import com.minodor.animatemefree.rendering.opengl.MyGLSurfaceView;
import com.minodor.animatemefree.structure.animation.Animation;
import com.minodor.animatemefree.structure.figure.Figure;
import com.minodor.animatemefree.structure.input.IInput;
import com.minodor.animatemefree.views.AnimationProgress;
import com.minodor.animatemefree.views.FrameController;
import com.minodor.animatemefree.views.TutorialHint;

/**
 * Editor for one animation, opened with ACTION_CREATE to start a new one or ACTION_EDIT with
 * EXTRA_ANIMATION_ID to edit a stored one.
 */
public class Animator extends AppCompatActivity implements MyGLSurfaceView.RenderCallback {

    boolean is_in_tutorial = false;
    /**
     * Tutorial step: 0 waits for a figure to be added, 1 is posing, 2 waits for a new frame, 3 is
     * the navigation tip and 4 is the end.
     */
    int tutorial_action = 0;
	FrameController frameController;
	Animation animation;
	MyGLSurfaceView glView;

    FrameLayout tutorial_container;

	int animation_id;
    boolean isAnimationInDatabase = false;

	public static final String EXTRA_ANIMATION_ID = "extras.animation_id";
	public static final String ACTION_EDIT = "action.edit";
	public static final String ACTION_CREATE = "action.create";

	AnimationProgress animationProgress;

	// Listens to when a new selection is performed
	private Animation.SelectionChanged animation_selectionChanged = new Animation.SelectionChanged() {
		@Override
		public void selectionChanged(IInput newSelection) {
			updateActions();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_animator);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Add the frame controller
		frameController = (FrameController) findViewById(R.id.frame_controller);
		// Animation progress bar
		animationProgress = (AnimationProgress) findViewById(R.id.animation_progress);
		// Load the rendering canvas
		glView = (MyGLSurfaceView) findViewById(R.id.canvas);
		glView.setRenderCallback(this);

		// Create a empty animation if there is no animation specified, or load the given animation.
		Intent intent = getIntent();
		// getAction() is dereferenced directly, so starting this activity without an action
		// throws.
		if (intent.getAction().contentEquals(ACTION_CREATE)) {
            isAnimationInDatabase = false;
            // A new animation is written to the database at once, so animation_id is valid from
            // here on.
            createDefaultAnimation();

        } else if (intent.getAction().contentEquals(ACTION_EDIT)) {
            isAnimationInDatabase = true;
            animation_id = intent.getIntExtra(EXTRA_ANIMATION_ID, -1);
            if (animation_id == -1) {
                throw new IllegalArgumentException("EXTRA_ANIMATION_ID was not specified, or was invalid");
            }
            loadAnimation(animation_id);

        } else {
            throw new UnsupportedOperationException("Action not found, please use ACTION_CREATE or ACTION_EDIT");
        }

        // Show the tutorial if needed, otherwise hide the tutorial container
        tutorial_container = (FrameLayout) findViewById(R.id.tutorial_container);
        // Uses this activity's own preferences, not the default ones, so the flag is separate from
        // the settings used elsewhere.
        if (!getPreferences(MODE_PRIVATE).getBoolean("animation_tutorial_complete", false)) {
            start_tutorial();
        } else {
            tutorial_container.setVisibility(View.GONE);
        }

	}

    private void start_tutorial() {
        is_in_tutorial = true;
        tutorial_action = 0;
        // The first hint's action button ends the whole tutorial; progress past it comes from
        // adding a figure.
        tutorial_container.addView(TutorialHint.create(this, "Add a figure to the animation using the menu (3 dots)...", new TutorialHint.Callback() {
            @Override
            public void onAction() {
                skip_tutorial();
            }
        }));
    }

    private void skip_tutorial() {
        is_in_tutorial = false;
        tutorial_container.removeAllViews();
        // Marks the tutorial complete, so it is never shown again in any later session.
        getPreferences(MODE_PRIVATE).edit().putBoolean("animation_tutorial_complete", true).apply();
        tutorial_container.setVisibility(View.GONE);
    }

    /**
     * Called from user actions and from hint buttons; each call clears the old hint before adding
     * the next one.
     */
    private void advance_tutorial() {
        tutorial_action++;
        tutorial_container.removeAllViews();
        switch (tutorial_action) {
            case 1: {
                TutorialHint hint = TutorialHint.create(this, "Pose the figure by dragging the handles", new TutorialHint.Callback() {
                    @Override
                    public void onAction() {
                        advance_tutorial();
                    }
                });
                hint.setAction("Next");
                tutorial_container.addView(hint);
                break;
            }

            // Its button ends the tutorial early; the normal path to step 3 is onFrameAdded while
            // at step 2.
            case 2:
                tutorial_container.addView(TutorialHint.create(this, "Double-tap on the background to create a new frame, or use the plus button", new TutorialHint.Callback() {
                    @Override
                    public void onAction() {
                        // Finish
                        skip_tutorial();
                    }
                }));
                break;

            case 3: {

                TutorialHint hint = TutorialHint.create(this, "Tip: Long hold on the navigation buttons to jump to the start/end", new TutorialHint.Callback() {
                    @Override
                    public void onAction() {
                        advance_tutorial();
                    }
                });
                hint.setAction("Next");
                tutorial_container.addView(hint);
                break;
            }

            case 4:
                tutorial_container.addView(TutorialHint.create(this, "This concludes the quick tutorial! Please see the help for further guidance. Happy figure creating :)", new TutorialHint.Callback() {
                    @Override
                    public void onAction() {
                        // Finish
                        skip_tutorial();
                    }
                }).setAction("Finish"));
                break;
        }
    }

    private void createDefaultAnimation() {
        animation = new Animation();
        onAnimationSet();
		saveAnimation();
	}

	// Called when an animation is set
	private void onAnimationSet() {
		glView.setOnTouchListener(animation);
		animation.setSelectionChangedCallback(animation_selectionChanged);
		frameController.setAnimation(animation);
		animationProgress.setAnimation(animation);
		animation.addEventsCallback(new Animation.Events() {
            @Override
            public void onSelectedFrameChanged(int newFrame) {
                glView.requestRender();
                updateActions();
            }

            @Override
            public void onPlaybackStarted() {
                updateActions();
            }

            @Override
            public void onPlaybackFinished() {
                updateActions();
            }

            @Override
            public void onFrameAdded() {
                // Tutorial advance
                if (is_in_tutorial && tutorial_action == 2) {
                    advance_tutorial();
                }
                updateActions();
            }

        });

		updateActions();    // Update actions to make sure they are correctly enabled/disabled
		glView.setBackgroundColor(animation.getBackgroundColor());  // Change the current background color
	}

	/**
	 * The parameter is unused; the animation_id field is read instead, and onCreate sets it before
	 * calling.
	 */
	private void loadAnimation(int animationID) {
		try {
			byte[] data = DatabaseHelper.loadAnimation(this, animation_id);
			String text = new String(data, "UTF-8");
			animation = new Animation();
			animation.deserialize(text);
			onAnimationSet();
			glView.requestRender();
		} catch (Exception e) {
			e.printStackTrace();
			// The editor closes without writing over the stored data it could not read.
			Toast.makeText(this, "The animation could not be opened", Toast.LENGTH_SHORT).show();
			dontSaveAnimation = true;
			finish();
		}
	}

    private void saveAnimation() {
        try {
            byte[] animation_data = animation.serialize().toString().getBytes("UTF-8");
            // If the animation isnt in the database yet, create it
            if (!isAnimationInDatabase) {
                animation_id = DatabaseHelper.saveAnimation(this, "Untitled animation", animation_data);
                isAnimationInDatabase = true;
            } else {
                DatabaseHelper.saveAnimation(this, animation_id, animation_data);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


	/*
	 *	Save the current animation, and dont save if the animation
	 * 	was just created (Exit action)
	 */
    boolean dontSaveAnimation = false;
	@Override
	public void onBackPressed() {
        // If the user wishes to exit and the animation was just created, delete it from the database
        if (getIntent().getAction().contentEquals(ACTION_CREATE)
                && animation.getFrameCount()==1
                && animation.getFigureCount()==0) {
            // Delete the animation and don't save it
            DatabaseHelper.deleteAnimation(this, animation_id);
            // finish() leads to onPause, which would otherwise write the deleted animation back.
            dontSaveAnimation = true;
        }
        finish();
	}

	@Override
	public void onPause() {
		super.onPause();
		glView.onPause();
		if (!dontSaveAnimation) {
			saveAnimation();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		glView.onResume();
	}

	public void button_set_background_color(View view) {
		Dialogs.selectColor(this, new Dialogs.OnColorSelected() {
			@Override
			public void onColorSelected(int color) {
				animation.setBackgroundColor(color);
				glView.setBackgroundColor(animation.getBackgroundColor());
				glView.requestRender();
			}
		});
	}

	// Provides a GUI to set animation parameters
	private void set_animation_speed() {
		// Show a dialog to specify the framerate and tween amount
		Dialogs.animationSpeed(this, animation.getFrameInterval(), animation.getTweenCount(), animation.isLoopingEnabled(), new Dialogs.OnSpeedSet() {
			@Override
			public void onSpeedSet(int frameDelay, int tweenCount, boolean loop) {
				animation.setFrameInterval(frameDelay);
				animation.setTweenCount(tweenCount);
				animation.setLoopingEnabled(loop);
			}
		});
	}

	/*
	 *	Rendering calls
	 */
	@Override
	public void render(RenderCalls renderer, boolean drawOverlay) {
		// Prevent NPEs when animation hasnt been loaded yet
		if (animation != null) {
			// Uses the activity's overlay toggle rather than the drawOverlay argument.
			animation.render(renderer, handles_overlay_enabled);
		}
	}


	/*
	 *	Action buttons
	 */
	MenuItem action_add_frame;
	MenuItem action_remove_frame;
	MenuItem action_remove_figure;
	MenuItem action_toggle_overlay;
	MenuItem action_play;
	boolean handles_overlay_enabled = true;

	// Shows the actions that apply to the current state and hides the rest
	private void updateActions() {
		// Do nothing if the elements havent been initialised
		if (action_remove_figure == null) {
			return;
		}
		// Hide the actions if there is no animation
		if (animation == null) {
			action_remove_figure.setVisible(false);
			action_remove_frame.setVisible(false);
			action_add_frame.setVisible(false);
			action_play.setVisible(false);
			return;
		}
		action_remove_figure.setVisible(animation.getSelectedSegment() instanceof Figure);
		// Removing a frame is offered only when more than one frame exists, so an animation always
		// keeps at least one.
		action_remove_frame.setVisible(animation.getFrameCount() > 1 && !animation.isPlaying());
		action_add_frame.setVisible(!animation.isPlaying());
		action_play.setVisible(true);
		if (!animation.isPlaying()) {
			action_play.setIcon(R.drawable.ic_action_play);
		} else {
			action_play.setIcon(R.drawable.ic_action_pause);
		}
	}

	// Hides or shows the overlay
	private void action_toggleOverlay() {
		handles_overlay_enabled = !handles_overlay_enabled;
		action_toggle_overlay.setTitle(handles_overlay_enabled ? "Hide handles" : "Show handles");
		glView.requestRender();
	}

	// Provides a GUI to select a preset figure and adds it to the animation
	private void action_addFigure() {
		Dialogs.selectFigure(this, new Dialogs.FigureSelectedCallback() {
			@Override
			public void onFigureSelected(int preset_id) {
				animation.addFigure(Animator.this, preset_id);
				glView.requestRender();
                // Tutorial advance
                if (is_in_tutorial && tutorial_action == 0) {
                    advance_tutorial();
                }
			}
		});
	}

	// If there is a figure selected, it will be removed from the animation
	private void action_removeFigure() {
		if (animation.getSelectedSegment() instanceof Figure) {
			animation.removeFigure((Figure) animation.getSelectedSegment());
			glView.requestRender();
			updateActions();
		}
	}

	// Play the current animation
	private void play_animation() {
		// With a single frame there is nothing to play.
		if (animation.getFrameCount() <= 1) {
			return;
		}
		// Playing from the last frame first rewinds, so pressing play again restarts the
		// animation.
		if (animation.isAtEnd()) {
			animation.gotoStart();
		}
		animation.play();
	}

	// Called when an option is selected on the menu.
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		int id = item.getItemId();

		// Show help
		if (id == R.id.action_help) {
			Toast.makeText(this, "Help", Toast.LENGTH_SHORT).show();
		}
		// Show/hide the transformation overlays
		else if (id == R.id.action_toggle_overlay) {
			action_toggleOverlay();
		}
		// Add a new figure to the animation
		else if (id == R.id.action_add_figure) {
			action_addFigure();
		}
		// Remove currently selected figure
		else if (id == R.id.action_remove_figure) {
			action_removeFigure();
		} else {
			// These branches, export included, also fall through to the superclass handler, whose
			// result is returned; this is how home/up is handled.
			if (id == R.id.action_set_background) {
				button_set_background_color(null);
			} else if (id == R.id.action_animation_speed) {
				set_animation_speed();
			} else if (id == R.id.action_add_frame) {
				animation.addFrame();
			} else if (id == R.id.action_remove_frame) {
				animation.deleteCurrentFrame();
			} else if (id == R.id.action_play) {
				if (animation.isPlaying()) {
					animation.stop();
				} else {
					play_animation();
				}
			} else if (id == R.id.action_export) {
	            // Check if the user is authenticated
	            if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("authenticated", false)) {
	                Toast.makeText(this, "Sign in with Google first", Toast.LENGTH_SHORT).show();
	            }
	            else {
	                // Save the animation
	                saveAnimation();
	                // Start the upload view
	                startActivity(ShareAnimation.buildIntent(this, animation_id, DatabaseHelper.getAnimationName(this, animation_id)));
	            }
			}
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	// Inflate the menu. This adds items to the action bar if it is present.
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_animator, menu);

		// Get references to elements and call actions
		action_toggle_overlay = menu.findItem(R.id.action_toggle_overlay);
		action_remove_figure = menu.findItem(R.id.action_remove_figure);
		action_remove_frame = menu.findItem(R.id.action_remove_frame);
		action_play = menu.findItem(R.id.action_play);
		action_add_frame = menu.findItem(R.id.action_add_frame);
		// Sets the initial visibility now that the items exist.
		updateActions();    // Update the actions
		return true;
	}

}
