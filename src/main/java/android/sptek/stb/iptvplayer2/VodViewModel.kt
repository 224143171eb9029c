/*
 * Keeps a sorted channel list and the playback state for a fixed set of VOD URIs. Channels are
 * parsed once at construction. Number key presses build a short search string, and the channels
 * whose numbers start with it are published through a LiveData. A Handler clears that search three
 * seconds after the last input. nextIndex and prevIndex step cyclically through the four URIs,
 * while the inner VodSpeed class steps through a speed table and publishes the chosen index and
 * MediaPlayer trick speed. Search calls assign LiveData values, so they must run on the main
 * thread, the same thread whose Looper the Handler took at construction.
 */
package android.sptek.stb.iptvplayer2

import android.os.Handler
import android.sptek.stb.iptvplayer2.model.ChannelInfo
import android.sptek.stb.iptvplayer2.util.Utils
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.skb.btv.framework.media.core.MediaPlayer

class VodViewModel : ViewModel() {
    /**
     * Emits the current prefix-match result of a channel-number search, or an empty list after a
     * reset. Observers reach it through getUpdate.
     */
    private val searchChannelLiveData = MutableLiveData<ArrayList<ChannelInfo>>()
    /**
     * Sorted channel list filled once in init. getChannelList returns this same instance, so a
     * caller that modifies it changes the data that search and getCurrentChannelInfo read.
     */
    private val mChannelData = ArrayList<ChannelInfo>()

    /**
     * Digits entered so far, at most three characters and without leading zeros. An empty string
     * means no search is active.
     */
    private var searchChannelString: String = ""

    /**
     * Position in mChannelData, set by callers and not checked here, which is why
     * getCurrentChannelInfo bounds-checks it before indexing.
     */
    var currentPosition = 0
    /**
     * Index into list, changed only by nextIndex and prevIndex, so it stays within 0 to list.size
     * - 1.
     */
    var index = 0
        private set

    /**
     * Four fixed VOD URIs, read by index through getVodUri and cycled by nextIndex and prevIndex.
     */
    val list = arrayOf(
        "skbhttps://reserved/?contents=https://hls.cdn.example:443/vod/01010379_202309071401_00001389924/pa2My2mO0gTTD7SR%2BljT3xwz6zEsbHdAN7fhkzSHG2xtvQEgvOwe%2BjGRHAntGIhBj4K%2FeYDkyxudCCIiwmcYp638CkOFPBdJogrv%2BXSZtUJ3yuhFO25sGYH%2BIm24F6meGPEL9zLej6WVj8l%2BaCj6HMLnW3QXwsI5ME1W3Ce1pi0Pl7uYAIaTXP0nEEixNJmehXn9425lQyJeDCPhx0KRKaDD%2B2cSiapJ%2Fram%2F8aeUKL2nW4bqwVX2eKo2ml%2FdTWDTXWa1zzfrEDHe9PX%2FyB9%2BpcnOX8izlFoxtnC76WRXXKUDeV6dBClxVxXrCFbZVlkDoFuzFXYx5vTvLTkZ%2Br%2BU3Lc3doubxt9rGgoyd19kFOSRHGv6MrbTiwfJ9D8u9vaoe%2BsIHPJ%2B8SQm6L6jL80TsykCGkEi4lb6Btik6Vvq2I5YYI87iw4WLGbT1Lgjs7snm%2B9rrkDGAEjAFyU6odWXf5hJG1lU6GJX%2Bbz%2FPZ3jJeoWKlU7yXYU6jc2I8kDDURzbwXKYk9THg%2Bq8k51eQd7uBfIZlRYzWw2vK4IS2Dl0ZJ0z4WYe%2B8npcu3W8WquDKEyd03Jl7cSKsR8Y9rY73wad0lgEkT%2BQFk%2FfRXv1aRaXHLEiNDoNqllT8jhs0jJZVlC8BAaKI7e9%2BPlL8X%2BY2iDElD6PQtS%2FWT2OGTmlfPEq07dc2r7J%2FbY0x%2BU5v4kjwSkGUTvzTS22BRzwdrswsg9Kjqb7v4IOU7TjRVwoRQ5bP9H7o8c7qySavEQ5Z7t9Rz8VW%2FLiI%2FjUNFtLz3Xe2FbE5R7jM1HJzZVfl06wiLshxwQa%2B0mMz18itDP6A64FjDFXpGVSKIpQlY2LzgCKKQJDEEpt7C6JHPSciCmYVA4pzZZZcTIhUuEPmKbCfTBRabQPhYHPzFhI5Y0DHSX1lYBJVYAYs0fU%2BoqkSrEGdHNQBE6HYt%2FKvVQ%3D%3D/CD1200996075_20230831093049.m3u8?rp=5&license=https://license.cdn.example/vod/01010379_202309071401_00001389924/pa2My2mO0gTTD7SR%2BljT3xwz6zEsbHdAN7fhkzSHG2xtvQEgvOwe%2BjGRHAntGIhBj4K%2FeYDkyxudCCIiwmcYp638CkOFPBdJogrv%2BXSZtUJ3yuhFO25sGYH%2BIm24F6meGPEL9zLej6WVj8l%2BaCj6HMLnW3QXwsI5ME1W3Ce1pi0Pl7uYAIaTXP0nEEixNJmehXn9425lQyJeDCPhx0KRKaDD%2B2cSiapJ%2Fram%2F8aeUKL2nW4bqwVX2eKo2ml%2FdTWDTXWa1zzfrEDHe9PX%2FyB9%2BpcnOX8izlFoxtnC76WRXXKUDeV6dBClxVxXrCFbZVlkDoFuzFXYx5vTvLTkZ%2Br%2BU3Lc3doubxt9rGgoyd19kFOSRHGv6MrbTiwfJ9D8u9vaoe%2BsIHPJ%2B8SQm6L6jL80TsykCGkEi4lb6Btik6Vvq2I5YYI87iw4WLGbT1Lgjs7snm%2B9rrkDGAEjAFyU6odWXf5hJG1lU6GJX%2Bbz%2FPZ3jJeoWKlU7yXYU6jc2I8kDDURzbwXKYk9THg%2Bq8k51eQd7uBfIZlRYzWw2vK4IS2Dl0ZJ0z4WYe%2B8npcu3W8WquDKEyd03Jl7cSKsR8Y9rY73wad0lgEkT%2BQFk%2FfRXv1aRaXHLEiNDoNqllT8jhs0jJZVlC8BAaKI7e9%2BPlL8X%2BY2iDElD6PQtS%2FWT2OGTmlfPEq07dc2r7J%2FbY0x%2BU5v4kjwSkGUTvzTS22BRzwdrswsg9Kjqb7v4IOU7TjRVwoRQ5bP9H7o8c7qySavEQ5Z7t9Rz8VW%2FLiI%2FjUNFtLz3Xe2FbE5R7jM1HJzZVfl06wiLshxwQa%2B0mMz18itDP6A64FjDFXpGVSKIpQlY2LzgCKKQJDEEpt7C6JHPSciCmYVA4pzZZZcTIhUuEPmKbCfTBRabQPhYHPzFhI5Y0DHSX1lYBJVYAYs0fU%2BoqkSrEGdHNQBE6HYt%2FKvVQ%3D%3D/CD1200996075_20230831093049.m3u8&playtype=promotion",
        "skbhttps://reserved/?contents=https://hls.cdn.example:443/vod/01010372_202309071401_00000451803/pa2My2mO0gQPbNJgthoiD0n3b9eMyoTQya1Dw63AVaYeLvRkCCuLynv4oYNMXRU4Iiqkw6KANT3SRyHBQO0OK6Gj5Fc5RQPuyOrNHLI0HlYq7MCsggwUrZaAvblfoFol%2FHuRsDBxII5rUQKlw5ree4EPwvnKu0%2Bq5VO3Xw1snWD2yYsug%2BeTCR7GcmBbs5oeT6soNGULdqqWOyOe5uBq7QiEB5s%2FicR0%2FzE76obSm1mjQhks36KXTzge%2FWYf7zJ9hxkz8abVQx%2FVtgTQjgnG2aRmvQh0HSxBCgr7CbmYiWuBEeWou2mIOOmLgEpS0aOv%2Fhh8jCYJzgL2hD%2Br%2FSIUZcl2Wtu5kIl1xLbpbk2t%2By%2F%2BEZNq%2F98f1J1hjs%2Bt1CeCYdM2WyR7HZDg%2Fc4yxc7pFNt%2BV3APiZYL0HBkfV5fBDcsQ2d0r%2BlF64VSnWA10vmbZ%2BRUbpxtrCeJHH1lZkjB3xWiTL%2Fj4nrB8d8NQoj4AFk8KvMVISMco9FTxHnuG%2BJ6m3jjJxeGEVDWHpveOqWZd82g1nmSLv3FrQcUeX27lEhMr9oTqNjLyyeS3BjRma2i91F22taqv5Z%2BNwW6xrcSr2eS4BYwq%2BUyMJx%2FiNg1KtCG9hSshpX9TEPRxF91va2FZ%2B%2BG1e4OOt0cuZPI1R2IQj68iHakKt6KQYD0DPwVGv78YtSZ0qrhZoQlqB46zz2zgAqBBbmoKxtqTW3RA%2FDW0qmfk90Tn2vllC%2BSlCzrawmqHwEhZ2rGA11hT8dGBWZn27TwC3mpE7ewsM4wT9LxrTCQnKRZoaE6OaaxxpnZKQ8KPPrgdIr30JJtxARMkDBbZtaB2wEcGLgxfenzNy5UhB9YMwkHCk2nvFmlNgtBENgeKtGMnaP178NPQjGBFMFbLYXMLtblPUoGCysLFcBqXEINeUhysC9P%2FmsCYrYQmW3gfJSJWZG7Mg%3D%3D/CD1201000289_20230901142928.m3u8?rp=518&license=https://license.cdn.example/vod/01010372_202309071401_00000451803/pa2My2mO0gQPbNJgthoiD0n3b9eMyoTQya1Dw63AVaYeLvRkCCuLynv4oYNMXRU4Iiqkw6KANT3SRyHBQO0OK6Gj5Fc5RQPuyOrNHLI0HlYq7MCsggwUrZaAvblfoFol%2FHuRsDBxII5rUQKlw5ree4EPwvnKu0%2Bq5VO3Xw1snWD2yYsug%2BeTCR7GcmBbs5oeT6soNGULdqqWOyOe5uBq7QiEB5s%2FicR0%2FzE76obSm1mjQhks36KXTzge%2FWYf7zJ9hxkz8abVQx%2FVtgTQjgnG2aRmvQh0HSxBCgr7CbmYiWuBEeWou2mIOOmLgEpS0aOv%2Fhh8jCYJzgL2hD%2Br%2FSIUZcl2Wtu5kIl1xLbpbk2t%2By%2F%2BEZNq%2F98f1J1hjs%2Bt1CeCYdM2WyR7HZDg%2Fc4yxc7pFNt%2BV3APiZYL0HBkfV5fBDcsQ2d0r%2BlF64VSnWA10vmbZ%2BRUbpxtrCeJHH1lZkjB3xWiTL%2Fj4nrB8d8NQoj4AFk8KvMVISMco9FTxHnuG%2BJ6m3jjJxeGEVDWHpveOqWZd82g1nmSLv3FrQcUeX27lEhMr9oTqNjLyyeS3BjRma2i91F22taqv5Z%2BNwW6xrcSr2eS4BYwq%2BUyMJx%2FiNg1KtCG9hSshpX9TEPRxF91va2FZ%2B%2BG1e4OOt0cuZPI1R2IQj68iHakKt6KQYD0DPwVGv78YtSZ0qrhZoQlqB46zz2zgAqBBbmoKxtqTW3RA%2FDW0qmfk90Tn2vllC%2BSlCzrawmqHwEhZ2rGA11hT8dGBWZn27TwC3mpE7ewsM4wT9LxrTCQnKRZoaE6OaaxxpnZKQ8KPPrgdIr30JJtxARMkDBbZtaB2wEcGLgxfenzNy5UhB9YMwkHCk2nvFmlNgtBENgeKtGMnaP178NPQjGBFMFbLYXMLtblPUoGCysLFcBqXEINeUhysC9P%2FmsCYrYQmW3gfJSJWZG7Mg%3D%3D/CD1201000289_20230901142928.m3u8&playtype=main",
        "skbhttps://reserved/?contents=https://hls.cdn.example:443/vod/01010381_202309071401_00000309620/pa2My2mO0gRAqDTvwxi53svO95as5yxj%2B1HqpylH4fkgyYwlqGRA7FsgbfxnIMm78uEjg6pChJvkZnjN1nUGqv3conemadPiblCOoz4v%2FpaCOQwSP27sluXpFVCi%2B%2FoJfdUjOnCkDVon%2BrEU9jBkQg6KhevDpH2SbzzDEFD%2B7xK9O3Uz1j%2FJDUeVZqMjg%2B7WBoaMEleOC%2FbAgBQR4jz8usKP6LA%2B3CRVSCMvx95xLSwDctKHahq2TGsnXXc0Va%2BMJS%2BpGkgRu7ipWcNot9N47uGZtYdpUJUEqmKPoE8v7J24AWk98o8FjLNUxCdDO5Jrp8wQRCyF4d7NVoTWnvnpZBpjziAjqA38wQsA1Ev2rE1Q4GSQTZ6JPXdPBhXyWGmRgwhkwYJS%2Fo%2FdIPvZqoe8KW0EuETliKAQbmb8iWQcgNH3P%2BdQF8iJvRwxpty7BzX0LQQMylqOuwGtPyEHWiarqtJCLdgaYGeYJ6mD1L6zmetMdPvG7ZPVgqZIyblF4k%2FaMrIP6kyDlaXDVlxpnX%2FYF18KdJB6po7jPu7HhxqiXDP6xz%2BE8538EeEr3ZFUPuLgkARV2tfIsrCEHsKzbjv2DxH9TV1fKHep23peEfp6VMgV53meCj0q5KlZkxugfw4AV40lknwjF2Uf3fu2gXQ1T6kNxcU2649JxSk%2Bw%2FB05pn3JnPzoU6NC8265v4uMmN7WbOCizSCsIB70LVSN74Vrs3igejzPv%2Fe2moyx3%2BLSOqKQcgvtyNg4ESHYTvaNDAsBsr4D5FfhO3%2FgdvP%2Fza%2BoKOmz499NepMi5spKeu90H8ImuaT88mhJ7YnkKN109D8Szhk7GRp67xrx1x%2BmJXyNyZ6k7jJj%2BRPj8eGkcf5uJ02V73xJ3SfoccKVunbUArTcXoPkW7Raqm1i3eM5N5h9A9FyQSycAGj7tQHFcg1zp4jTzZ%2FlyNW7Q%3D%3D/CD1200997703_20230831142626.m3u8?rp=6&license=https://license.cdn.example/vod/01010381_202309071401_00000309620/pa2My2mO0gRAqDTvwxi53svO95as5yxj%2B1HqpylH4fkgyYwlqGRA7FsgbfxnIMm78uEjg6pChJvkZnjN1nUGqv3conemadPiblCOoz4v%2FpaCOQwSP27sluXpFVCi%2B%2FoJfdUjOnCkDVon%2BrEU9jBkQg6KhevDpH2SbzzDEFD%2B7xK9O3Uz1j%2FJDUeVZqMjg%2B7WBoaMEleOC%2FbAgBQR4jz8usKP6LA%2B3CRVSCMvx95xLSwDctKHahq2TGsnXXc0Va%2BMJS%2BpGkgRu7ipWcNot9N47uGZtYdpUJUEqmKPoE8v7J24AWk98o8FjLNUxCdDO5Jrp8wQRCyF4d7NVoTWnvnpZBpjziAjqA38wQsA1Ev2rE1Q4GSQTZ6JPXdPBhXyWGmRgwhkwYJS%2Fo%2FdIPvZqoe8KW0EuETliKAQbmb8iWQcgNH3P%2BdQF8iJvRwxpty7BzX0LQQMylqOuwGtPyEHWiarqtJCLdgaYGeYJ6mD1L6zmetMdPvG7ZPVgqZIyblF4k%2FaMrIP6kyDlaXDVlxpnX%2FYF18KdJB6po7jPu7HhxqiXDP6xz%2BE8538EeEr3ZFUPuLgkARV2tfIsrCEHsKzbjv2DxH9TV1fKHep23peEfp6VMgV53meCj0q5KlZkxugfw4AV40lknwjF2Uf3fu2gXQ1T6kNxcU2649JxSk%2Bw%2FB05pn3JnPzoU6NC8265v4uMmN7WbOCizSCsIB70LVSN74Vrs3igejzPv%2Fe2moyx3%2BLSOqKQcgvtyNg4ESHYTvaNDAsBsr4D5FfhO3%2FgdvP%2Fza%2BoKOmz499NepMi5spKeu90H8ImuaT88mhJ7YnkKN109D8Szhk7GRp67xrx1x%2BmJXyNyZ6k7jJj%2BRPj8eGkcf5uJ02V73xJ3SfoccKVunbUArTcXoPkW7Raqm1i3eM5N5h9A9FyQSycAGj7tQHFcg1zp4jTzZ%2FlyNW7Q%3D%3D/CD1200997703_20230831142626.m3u8&playtype=promotion",
        "skbhttps://reserved/?contents=https://hls.cdn.example:443/vod/01010374_202309071401_00004269030/pa2My2mO0gQRz%2BRxUJP7Gt2WqYu%2F2fAmgKmUlGkB%2B%2FhIBLR%2FIz%2F4y0kDJsksyE%2BQnoQAZfzs6ADdE65s4YMgPuRYZFi53muxPD7vQZ8O2ULiUidwVDXyHMARlB6ChWYJEJ1Tkv84VrfnJ4GWucuAqiw0ofKQFVbMeyaKsK9XFw3QYKN4TmziOlUxQGLGcEG0LCXrxUs3ssUHPeDG4VJweibVoCsT3BGjx1zcD3AFOtwhuqqeM%2FpVrAEXxDe99MywQxH0sYQCApgC2784ww9GlTmf2%2BX5lPlWILbq7ruQ6deJe7CfjTPttBxxeV9VIG68qTcvC3HJltbxce3qD3usuy2ca89Y6klEih%2F4yFw5k20ps2HxvpylMKp8BJ%2BBDc7s86tgv5t2v9qnLRmCon1nLQmr%2FAc90mCV3IFzocIJNn31rH2BfNAsZk8bgFgbbxhSgomkaHGAweDJq%2B%2FdEDnrqNyrf5vsBjzWTi1jDoGhMs2Q%2FQYsHCVLbYY1659qG2nXRtL1rBM%2Fjh1CS00y%2FW52P%2F0wnFCWG0kJgQF56%2BT%2F7JESrWLHucBkTdASAkWe94qOq%2BwP%2BIKT3svu2ONlFVDnDCXQYOz9VcEzOSMqs6DRLmRYqpnNa9GXcPbYe0fC7TIb%2Fsw3dLWT5sTAm8g85lpvD8y8vaX6g%2F2nKztwtzZsmudbuCvjCgAlteJgprBUf84sswqLyztNRn5L08RMm%2FBqvhT7f9CJcFWrTYQKA0QbF%2Feh8Ea9tBrUv10310z9f3GHrMNmowauIMrmlXL%2BthmGPyOMM10ZyhtR7R%2F7mGUPpNCcegA3jBCdQtGieaVjRTQG1qvDNRvRJ76cCH4re27GxC5miwoRV2ioOJCReqYFXvmEqn5eskhySohGCx8Zmr8x0T7hDXwx2ThtV6Al06PNq1wsgC2Zgl3ubHIG5YNe1hjncFqmahB92g%3D%3D/CD1200997701_20230907130717.m3u8?rp=68&license=https://license.cdn.example/vod/01010374_202309071401_00004269030/pa2My2mO0gQRz%2BRxUJP7Gt2WqYu%2F2fAmgKmUlGkB%2B%2FhIBLR%2FIz%2F4y0kDJsksyE%2BQnoQAZfzs6ADdE65s4YMgPuRYZFi53muxPD7vQZ8O2ULiUidwVDXyHMARlB6ChWYJEJ1Tkv84VrfnJ4GWucuAqiw0ofKQFVbMeyaKsK9XFw3QYKN4TmziOlUxQGLGcEG0LCXrxUs3ssUHPeDG4VJweibVoCsT3BGjx1zcD3AFOtwhuqqeM%2FpVrAEXxDe99MywQxH0sYQCApgC2784ww9GlTmf2%2BX5lPlWILbq7ruQ6deJe7CfjTPttBxxeV9VIG68qTcvC3HJltbxce3qD3usuy2ca89Y6klEih%2F4yFw5k20ps2HxvpylMKp8BJ%2BBDc7s86tgv5t2v9qnLRmCon1nLQmr%2FAc90mCV3IFzocIJNn31rH2BfNAsZk8bgFgbbxhSgomkaHGAweDJq%2B%2FdEDnrqNyrf5vsBjzWTi1jDoGhMs2Q%2FQYsHCVLbYY1659qG2nXRtL1rBM%2Fjh1CS00y%2FW52P%2F0wnFCWG0kJgQF56%2BT%2F7JESrWLHucBkTdASAkWe94qOq%2BwP%2BIKT3svu2ONlFVDnDCXQYOz9VcEzOSMqs6DRLmRYqpnNa9GXcPbYe0fC7TIb%2Fsw3dLWT5sTAm8g85lpvD8y8vaX6g%2F2nKztwtzZsmudbuCvjCgAlteJgprBUf84sswqLyztNRn5L08RMm%2FBqvhT7f9CJcFWrTYQKA0QbF%2Feh8Ea9tBrUv10310z9f3GHrMNmowauIMrmlXL%2BthmGPyOMM10ZyhtR7R%2F7mGUPpNCcegA3jBCdQtGieaVjRTQG1qvDNRvRJ76cCH4re27GxC5miwoRV2ioOJCReqYFXvmEqn5eskhySohGCx8Zmr8x0T7hDXwx2ThtV6Al06PNq1wsgC2Zgl3ubHIG5YNe1hjncFqmahB92g%3D%3D/CD1200997701_20230907130717.m3u8&playtype=main"
    )

    /**
     * A no-argument Handler binds to the Looper of the constructing thread, so every reset posted
     * through it runs on that thread.
     */
    private val mHandler = Handler()

    /**
     * One shared runnable instance, so removeCallbacks can cancel a pending reset before a new one
     * is posted.
     */
    private val mSearchChannelTimeOutRunnable = Runnable {
        resetSearchChannel()
    }

    val vodSpeedInfo = VodSpeed()

    fun getChannelList(): ArrayList<ChannelInfo> {
        return mChannelData
    }

    fun getCurrentChannelInfo(): ChannelInfo? {
        // Returns null for a negative position or one at or past the end, for example position 5
        // when there are five channels.
        if (currentPosition < 0 || mChannelData.size <= currentPosition) {
            return null
        }
        return mChannelData[currentPosition]
    }

    private fun loadChannels() {
        mChannelData.clear()
        // sorted() orders channels by ChannelInfo's own comparison and returns a new list.
        // Clearing first means a reload never duplicates entries.
        mChannelData.addAll(Utils.channelParser(IptvPlayer2Application.getContext()).sorted())
    }

    fun addSearchChannelString(channel: String) {
        // If the new input would push the string past three characters, the search restarts with
        // that input alone: "12" + "3" gives "123", then "123" + "4" gives "4".
        searchChannelString = if (searchChannelString.length + channel.length > 3) {
            channel
        } else {
            "$searchChannelString$channel"
        }
        // Converting through Int strips leading zeros, so "0" followed by "7" becomes "7" and
        // matches channel 7.
        searchChannelString = searchChannelString.toInt().toString()

        // Each key press republishes the matching channels, and searchChannel also restarts the
        // reset timer.
        searchChannel()
    }

    private fun searchChannel() {
        // Keeps, in sorted order, the channels whose number starts with the search digits: "1"
        // keeps 1, 10 and 105, while "10" keeps 10 and 105. An empty result is still published.
        val list = ArrayList(mChannelData.map {
            if (it.channelNum.toString().startsWith(searchChannelString))
                return@map it
            else
                return@map null
        }.filterNotNull())
        searchChannelLiveData.value = list
        setSearchChannelTimeOut()
    }

    private fun resetSearchChannel() {
        // Runs from the Handler, either after the timeout or when posted by getSearchChannelInfo.
        // Clearing the string makes the next digit start a new number.
        searchChannelString = ""
        searchChannelLiveData.value = ArrayList()
    }

    fun getSearchChannelInfo(): ChannelInfo? {
        // When digits are pending, this returns the channel whose number exactly equals the
        // string, or null. The pending timeout stays queued, so the list is still cleared three
        // seconds after the last digit.
        if (searchChannelString.isNotEmpty()) {
            return mChannelData.find { channelInfo -> channelInfo.channelNum.toString() == searchChannelString }
        }
        // When there are no digits, any delayed reset is cancelled and the reset is posted to run
        // on the next Handler turn, so observers still receive an empty list.
        mHandler.removeCallbacks(mSearchChannelTimeOutRunnable)
        mHandler.post(mSearchChannelTimeOutRunnable)
        return null
    }

    /**
     * Returns the mutable LiveData itself, so observers register on the same object that
     * searchChannel and resetSearchChannel assign.
     */
    fun getUpdate(): MutableLiveData<ArrayList<ChannelInfo>> {
        return searchChannelLiveData
    }

    private fun setSearchChannelTimeOut() {
        // Removing before posting keeps at most one reset queued, and each new digit moves the
        // reset to 3000 ms after the latest input.
        mHandler.removeCallbacks(mSearchChannelTimeOutRunnable)
        mHandler.postDelayed(mSearchChannelTimeOutRunnable, 3000)
    }

    fun nextIndex(): Int {
        // With four URIs, 3 wraps to 0.
        val next = index + 1
        // Wraps forward instead of running past the end of list.
        if (next >= list.size) index = 0
        else index = next
        return index
    }

    fun prevIndex(): Int {
        val previous = index - 1
        // Wraps backward: from 0 the index becomes list.size - 1, which is 3.
        if (previous < 0) index = list.size - 1
        else index = previous
        return index
    }

    /**
     * The parameter shadows the index property. With no argument this returns the first URI, and
     * an out-of-range value returns an empty string instead of throwing.
     */
    fun getVodUri(index: Int = 0): String {
        if (index < 0 || list.size <= index) {
            return ""
        }
        return list[index]
    }

    /**
     * Delegates to vodSpeedInfo. The LiveData holds no value until the first up or down call.
     */
    fun getCurrentVodSpeed(): MutableLiveData<Pair<Int, MediaPlayer.TRICK_SPEED>> {
        return vodSpeedInfo.getCurrentVodSpeed()
    }

    fun upVodPlaySpeed() {
        vodSpeedInfo.upVodPlaySpeed()
    }

    fun downVodPlaySpeed() {
        vodSpeedInfo.downVodPlaySpeed()
    }

    /**
     * An inner class, so each ViewModel owns its own instance. Its state is currentVodSpeedIndex,
     * published together with the matching trick speed.
     */
    inner class VodSpeed {
        /**
         * Starts at X010, which is also the value setVodSpeedIndex chooses for 1x.
         */
        private var trickSpeed = MediaPlayer.TRICK_SPEED.X010

        private val vodSpeed = MutableLiveData<Pair<Int, MediaPlayer.TRICK_SPEED>>()

        /**
         * Ordered from the fastest rewind to the fastest forward, except that 1f sits at index 4
         * ahead of 0.8f. One step up from normal speed therefore gives 0.8x, and the next step
         * gives 1.2x.
         */
        private val vodSpeedList = arrayOf(
            -16f,
            -8f,
            -4f,
            -2f,
            1f,
            0.8f,
            1.2f,
            1.5f,
            2f,
            4f,
            8f,
            16f
        )
        /**
         * Index 4 holds the 1f entry, so playback state starts at normal speed.
         */
        var currentVodSpeedIndex = 4
            private set

        fun getCurrentVodSpeed(): MutableLiveData<Pair<Int, MediaPlayer.TRICK_SPEED>> {
            return vodSpeed
        }

        /**
         * At 16x (index 11) this asks for index 12, which is out of range and falls back to 1x
         * rather than staying at 16x.
         */
        fun upVodPlaySpeed() {
            setVodSpeedIndex(currentVodSpeedIndex + 1)
        }

        /**
         * At -16x (index 0) this asks for index -1, which likewise falls back to 1x.
         */
        fun downVodPlaySpeed() {
            setVodSpeedIndex(currentVodSpeedIndex - 1)
        }

        fun setVodSpeedIndex(index: Int) {
            var i = index
            // Out-of-range indexes fall back to normal speed (1.0)
            if (i < 0 || vodSpeedList.size <= i) i = 4
            currentVodSpeedIndex = i
            val speed = vodSpeedList[i]
            // Matches on the Float value, not the index. 1f has no branch of its own, so it lands
            // in else as X010.
            trickSpeed = when (speed) {
                -16f -> MediaPlayer.TRICK_SPEED.BX160
                -8f -> MediaPlayer.TRICK_SPEED.BX080
                -4f -> MediaPlayer.TRICK_SPEED.BX040
                -2f -> MediaPlayer.TRICK_SPEED.BX020
                0.8f -> MediaPlayer.TRICK_SPEED.X008
                1.2f -> MediaPlayer.TRICK_SPEED.X012
                1.5f -> MediaPlayer.TRICK_SPEED.X015
                2f -> MediaPlayer.TRICK_SPEED.X020
                4f -> MediaPlayer.TRICK_SPEED.X040
                8f -> MediaPlayer.TRICK_SPEED.X080
                16f -> MediaPlayer.TRICK_SPEED.X160
                else -> MediaPlayer.TRICK_SPEED.X010
            }
            // Publishes the index together with the speed, so observers can show the position in
            // the table as well as apply the trick speed. Setting value must happen on the main
            // thread.
            vodSpeed.value = currentVodSpeedIndex to trickSpeed
        }
    }

    /**
     * Runs after all the property initializers above it, so mChannelData already exists when
     * loadChannels fills it. Moving this block above that declaration would make loadChannels run
     * before mChannelData is initialized.
     */
    init {
        loadChannels()
    }
}
