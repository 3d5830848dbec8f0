/* Stand-in for the game builder's bundled compiler headers (assets/stbuild/tcc/include):
 * a placeholder, so that GameBuilder unpacks and keeps a header tree as it does on a phone. */
typedef unsigned long size_t;
