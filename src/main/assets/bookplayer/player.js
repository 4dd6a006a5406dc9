// The book player: reads the book's manifest.json through the app's BookBridge and shows its pages
// one at a time. manifest.json: {"pages": [{"image": "p1.jpg", "audio": "p1.mp3"}, {"html": "stage1.html"}]},
// paths relative to the book folder; "audio" is optional, an "html" page (e.g. a quiz stage) may call
// BookBridge.showVictory(nextLevel, stars, message), whose next-level button calls onNextLevel.
var bridge = window.BookBridge;
var pages = (JSON.parse(bridge.manifestJson() || "{}").pages) || [];
var cur = 0;
var img = document.getElementById("page");
var frame = document.getElementById("frame");
var audio = document.getElementById("audio");
var play = document.getElementById("play");

function show(n) {
  if (!pages.length) return;
  cur = Math.max(0, Math.min(pages.length - 1, n));
  var p = pages[cur];
  img.hidden = !p.image;
  frame.hidden = !p.html;
  if (p.image) img.src = p.image;
  if (p.html) frame.src = p.html;
  audio.pause();
  play.hidden = !p.audio;
  if (p.audio) {
    audio.src = p.audio;
    audio.play().catch(function () {});
  }
  document.getElementById("count").textContent = (cur + 1) + " / " + pages.length;
  document.getElementById("prev").disabled = cur === 0;
  document.getElementById("next").disabled = cur === pages.length - 1;
  bridge.savePage(cur + 1);
}

window.onNextLevel = function () { show(cur + 1); };

document.getElementById("title").textContent = bridge.bookTitle();
document.getElementById("close").onclick = function () { audio.pause(); bridge.close(); };
document.getElementById("prev").onclick = function () { show(cur - 1); };
document.getElementById("next").onclick = function () { show(cur + 1); };
play.onclick = function () {
  if (audio.paused) audio.play().catch(function () {}); else audio.pause();
};
show(bridge.startPage() - 1);
