/* Stand-in for the game builder's runtime sources (assets/stbuild/rt): a placeholder, so that
 * GameBuilder unpacks and keeps a runtime tree as it does on a phone. */
void ntr_runtime(void);
