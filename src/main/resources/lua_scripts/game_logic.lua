-- One frame of card recording: a new deal, the plays each area shows, and the cards left.
local GameLogic = {}

function GameLogic.strategy(input)
  if StrategyGuandan.matches(input) then
    return StrategyGuandan
  end
  return StrategyStandard
end

-- A hand that holds more cards (beyond one misread) than the dealt hand less the own plays is a
-- fresh deal.
function GameLogic.is_new_deal(state, hand)
  if not state.game_started or not LuaState.has_plays(state) then
    return false
  end
  local left = #state.player_init_hands
  for _, play in ipairs(state.played_cards.dealer or {}) do
    left = left - #play
  end
  return #hand > left + 1
end

-- Until the first play of a game the own hand may still change; the strategy says which one counts.
function GameLogic.track_deal(state, hand, strategy)
  if #hand == 0 or LuaState.has_plays(state) then
    return
  end
  if state.game_started then
    state.player_init_hands = strategy:deal_hand(state.player_init_hands, hand)
  else
    state.player_init_hands = hand
    state.game_started = true
  end
end

local function add_play(state, key, cards, events)
  local plays = state.played_cards[key] or {}
  plays[#plays + 1] = cards
  state.played_cards[key] = plays
  events[#events + 1] = { name = "card_played", position = key, cards = cards }
end

-- Each play area against what it showed last: the same cards (or some of them, missed in this
-- frame) are the same play; more of the same cards complete it; anything else is a new play.
function GameLogic.track_plays(state, grouped, input, events)
  for _, key in ipairs(AreaProcessor.PLAY_AREAS) do
    if AreaProcessor.observed(input, key) then
      local shown = grouped[key] or {}
      local last = state.area_cards[key] or {}
      local added = Utils.difference(shown, last)
      if #shown == 0 then
        state.area_cards[key] = nil
      elseif #added > 0 then
        local plays = state.played_cards[key] or {}
        if #last == 0 or #Utils.difference(last, shown) > 0 then
          add_play(state, key, shown, events)
        elseif #plays == 0 then
          add_play(state, key, added, events)
        else
          local play = plays[#plays]
          for _, label in ipairs(added) do
            play[#play + 1] = label
          end
          plays[#plays] = Utils.sorted(play)
          events[#events + 1] = { name = "card_played", position = key, cards = added }
        end
        state.area_cards[key] = shown
      end
    end
  end
end

-- remaining_cards: the initial counts less the own dealt hand and every card seen played (the own
-- seat's plays come out of the dealt hand once it is known).
function GameLogic.display(state, input, strategy)
  local remaining = strategy:initial_counts(input)
  local function take(cards)
    for _, label in ipairs(cards) do
      if (remaining[label] or 0) > 0 then
        remaining[label] = remaining[label] - 1
      end
    end
  end
  local hand_known = #state.player_init_hands > 0
  take(state.player_init_hands)
  for key, plays in pairs(state.played_cards) do
    if not (hand_known and key == "dealer") then
      for _, play in ipairs(plays) do
        take(play)
      end
    end
  end
  local display = {
    remaining_cards = remaining,
    player_init_hands = state.player_init_hands,
    screen_blocked = false,
  }
  if input.show_played_card_record ~= false then
    display.played_cards = state.played_cards
  end
  return display
end
