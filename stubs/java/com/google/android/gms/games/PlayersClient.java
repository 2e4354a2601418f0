// Stand-in for Play Games' PlayersClient: the signed-in account's player.
package com.google.android.gms.games;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;

public class PlayersClient {
	private final GoogleSignInAccount mAccount;

	PlayersClient(GoogleSignInAccount account) { mAccount = account; }

	public Task<Player> getCurrentPlayer() { return Games.done(new Player(Games.playerId(mAccount), mAccount.getDisplayName())); }
}
